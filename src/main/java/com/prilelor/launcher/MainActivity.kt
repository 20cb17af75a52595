/*
 * Hosts the launcher's five screens as fragments that are created once and kept, switching between
 * them by hiding the current one and showing the chosen one. The bottom bar, the side drawer and
 * the home screen's callbacks all go through navigateTo with an index from 0 to 4. navigateTo sets
 * the toolbar title, runs a slide animation and keeps the bottom bar's selection in step. The
 * other screens report changes through callbacks, which make the home screen reload its data, and
 * game output is forwarded to the log screen. The shown index is saved when the activity is
 * recreated, so a theme switch returns to the same screen.
 */
package com.prilelor.launcher

import android.os.Bundle
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.prilelor.launcher.data.Prefs
import com.prilelor.launcher.ui.account.AccountFragment
import com.prilelor.launcher.ui.home.HomeFragment
import com.prilelor.launcher.ui.log.LogFragment
import com.prilelor.launcher.ui.settings.SettingsFragment
import com.prilelor.launcher.ui.versions.VersionsFragment

class MainActivity : AppCompatActivity() {

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var bottomNav: BottomNavigationView
    private lateinit var navView: NavigationView
    private lateinit var toolbar: Toolbar

    /**
     * Each screen is a single instance for the activity's lifetime. Screens are hidden rather than
     * removed, so their views and state survive switching, and the callbacks wired in onCreate
     * stay attached.
     */
    private val homeFragment = HomeFragment()
    private val versionsFragment = VersionsFragment()
    private val settingsFragment = SettingsFragment()
    private val accountFragment = AccountFragment()
    private val logFragment = LogFragment()

    /**
     * The fragment now shown. It is null until the first navigateTo gets past its early return.
     */
    private var currentFragment: Fragment? = null
    /**
     * Index of the shown screen. It picks the slide direction for the next switch and is written
     * to the saved state as nav_index.
     */
    private var currentNavIndex = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // 在 super.onCreate 之前应用主题
        applyTheme()
        // The screens are this activity's own fragments, so the saved ones are not restored.
        super.onCreate(null)

        // Any exception thrown while building the views or wiring the listeners is caught below
        // and shown as a toast, so setup stops at the failing step instead of crashing.
        try {
            setContentView(R.layout.activity_main)

            drawerLayout = findViewById(R.id.drawerLayout)
            bottomNav = findViewById(R.id.bottomNav)
            navView = findViewById(R.id.navView)
            toolbar = findViewById(R.id.toolbar)

            setSupportActionBar(toolbar)
            // The default title is hidden because navigateTo writes the toolbar title itself.
            supportActionBar?.setDisplayShowTitleEnabled(false)
            toolbar.setNavigationOnClickListener {
                drawerLayout.openDrawer(GravityCompat.START)
            }

            // Home -> navigate callbacks
            homeFragment.onNavigateToVersions = { navigateTo(1) }
            homeFragment.onNavigateToSettings = { navigateTo(2) }
            homeFragment.onNavigateToAccount = { navigateTo(3) }
            homeFragment.onNavigateToLog = { navigateTo(4) }

            // 游戏输出日志回调
            homeFragment.onLogLine = { line ->
                logFragment.appendLog(line)
                logFragment.updateStatus()
            }
            // When the game exits, the exit code is written to the log as a separator line, and
            // the home screen reloads its data.
            homeFragment.onGameExit = { code ->
                logFragment.appendLog("========== 游戏退出 (code: $code) ==========")
                logFragment.updateStatus()
                homeFragment.refreshData()
            }

            // Data refresh callbacks
            versionsFragment.onInstallDone = { homeFragment.refreshData() }
            settingsFragment.onSaved = { homeFragment.refreshData() }
            // Recreating the activity runs applyTheme again with the new preference, and
            // onSaveInstanceState carries the current screen index across.
            settingsFragment.onThemeChanged = { recreate() }
            accountFragment.onAccountsChanged = { homeFragment.refreshData() }

            // BottomNav
            bottomNav.setOnItemSelectedListener { item ->
                when (item.itemId) {
                    R.id.nav_home -> { navigateTo(0); true }
                    R.id.nav_versions -> { navigateTo(1); true }
                    R.id.nav_settings -> { navigateTo(2); true }
                    R.id.nav_account -> { navigateTo(3); true }
                    R.id.nav_log -> { navigateTo(4); true }
                    else -> false
                }
            }

            // DrawerNav
            navView.setNavigationItemSelectedListener { item ->
                when (item.itemId) {
                    R.id.drawer_home -> { navigateTo(0); drawerLayout.closeDrawers(); true }
                    R.id.drawer_versions -> { navigateTo(1); drawerLayout.closeDrawers(); true }
                    R.id.drawer_settings -> { navigateTo(2); drawerLayout.closeDrawers(); true }
                    R.id.drawer_account -> { navigateTo(3); drawerLayout.closeDrawers(); true }
                    R.id.drawer_log -> { navigateTo(4); drawerLayout.closeDrawers(); true }
                    else -> false
                }
            }

            // The first creation opens Home. After recreate(), such as a theme change, the screen
            // that was shown opens again.
            navigateTo(savedInstanceState?.getInt("nav_index") ?: 0, animate = false)
        } catch (e: Exception) {
            // If the exception has no message, the template prints it as null.
            Toast.makeText(this, "启动失败: ${e.message}", Toast.LENGTH_LONG).show()
            e.printStackTrace()
        }
    }

    private fun applyTheme() {
        // Only the exact value "light" selects the light theme. Any other stored value falls back
        // to the dark theme.
        if (Prefs.themeMode == "light") {
            setTheme(R.style.Theme_NebulaLauncher_Light)
        } else {
            setTheme(R.style.Theme_NebulaLauncher_Dark)
        }
    }

    /**
     * Switches to the screen at index: 0 home, 1 versions, 2 settings, 3 account, 4 log. An index
     * above 4 shows home with an empty title. The title is set before the early return, so
     * selecting the current screen again still sets it.
     */
    fun navigateTo(index: Int, animate: Boolean = true) {
        val fragment: Fragment = when (index) {
            0 -> homeFragment
            1 -> versionsFragment
            2 -> settingsFragment
            3 -> accountFragment
            4 -> logFragment
            else -> homeFragment
        }
        val title = when (index) {
            0 -> getString(R.string.nav_home)
            1 -> getString(R.string.nav_versions)
            2 -> getString(R.string.nav_settings)
            3 -> getString(R.string.nav_account)
            4 -> getString(R.string.nav_log)
            else -> ""
        }
        toolbar.title = title

        // When this screen is already shown, nothing more is done. This also ends the nested call
        // that can come from the bottom-bar listener when the selection is synced below.
        if (currentFragment == fragment) return

        val transaction = supportFragmentManager.beginTransaction()

        if (animate && currentFragment != null) {
            // Moving to a higher index slides left. Going from 1 to 3 gives direction 1, so the
            // old view moves to translationX -100 and the new one starts at +100. Going back
            // reverses both.
            val direction = if (index > currentNavIndex) 1f else -1f
            currentFragment?.view?.animate()
                ?.translationX(-direction * 100f)
                ?.alpha(0f)
                ?.setDuration(150)
                ?.setInterpolator(AccelerateDecelerateInterpolator())
                ?.start()
            // The new view is preset transparent and offset so that the posted animation below
            // brings it in. A fragment that has not been added yet has no view, so these lines do
            // nothing for it.
            fragment.view?.alpha = 0f
            fragment.view?.translationX = direction * 100f
        }

        // Hiding instead of removing keeps the old fragment's view alive for the next switch.
        currentFragment?.let { transaction.hide(it) }

        // A fragment is added to the container only on its first visit; later visits just show it.
        if (!fragment.isAdded) {
            transaction.add(R.id.container, fragment)
        }
        transaction.show(fragment).commit()
        // The current fragment and index are updated before the bottom bar is synced, so a nested
        // call from its listener sees the new screen and returns early.
        currentFragment = fragment
        currentNavIndex = index

        // This is skipped when animate is false, as on first launch, where no offset was preset
        // and the view appears in place.
        if (animate) {
            // Slide the new fragment in on the next frame
            findViewById<FrameLayout>(R.id.container).post {
                fragment.view?.animate()
                    ?.translationX(0f)
                    ?.alpha(1f)
                    ?.setDuration(200)
                    ?.setInterpolator(AccelerateDecelerateInterpolator())
                    ?.start()
            }
        }

        // sync bottom nav (use safe bounds check)
        val navIds = listOf(R.id.nav_home, R.id.nav_versions, R.id.nav_settings, R.id.nav_account, R.id.nav_log)
        // Only indices 0 to 4 have a bottom item, so a larger index leaves the selection as it
        // was.
        if (index < navIds.size) {
            bottomNav.selectedItemId = navIds[index]
        }

        // 底部导航项点击动画
        animateBottomNavIcon(index)
    }

    /**
     * Scales the icon of the bottom item at index up to 1.2 times over 200 ms, then back to normal
     * over 150 ms. It reaches into the bottom bar's child views and returns silently if any step
     * of that layout does not match.
     */
    private fun animateBottomNavIcon(index: Int) {
        val menuView = findViewById<BottomNavigationView>(R.id.bottomNav).getChildAt(0) as? ViewGroup ?: return
        val itemView = menuView.getChildAt(index) as? ViewGroup ?: return
        val iconView = itemView.findViewById<ImageView>(
            com.google.android.material.R.id.navigation_bar_item_icon_view
        ) ?: return

        iconView.animate()
            .scaleX(1.2f).scaleY(1.2f)
            .setDuration(200)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction {
                iconView.animate()
                    .scaleX(1f).scaleY(1f)
                    .setDuration(150)
                    .start()
            }
            .start()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This key matches the one read back in onCreate.
        outState.putInt("nav_index", currentNavIndex)
    }

    override fun onBackPressed() {
        // Back first closes an open drawer; the default back handling runs only when the drawer is
        // closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }
}
