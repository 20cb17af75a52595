/*
 * Robolectric tests of MainActivity's shell: first-start defaults, the saved theme, navigation by
 * bottom bar, drawer and home shortcuts, back with an open drawer, AutoConfig's memory choice from
 * device RAM, and that the view bindings inflate. screens and titles are parallel lists whose
 * index is the screen position that navigateTo, startOn and both menus use.
 */
package com.prilelor.launcher

import android.app.ActivityManager
import android.util.TypedValue
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.prilelor.launcher.core.AutoConfig
import com.prilelor.launcher.data.Prefs
import com.prilelor.launcher.databinding.FragmentVersionsBinding
import com.prilelor.launcher.databinding.ItemAccountBinding
import com.prilelor.launcher.databinding.ItemVersionBinding
import com.prilelor.launcher.databinding.NavHeaderBinding
import com.prilelor.launcher.databinding.OverlayTouchControlsBinding
import com.prilelor.launcher.ui.account.AccountFragment
import com.prilelor.launcher.ui.home.HomeFragment
import com.prilelor.launcher.ui.log.LogFragment
import com.prilelor.launcher.ui.settings.SettingsFragment
import com.prilelor.launcher.ui.versions.VersionsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {
    private val screens = listOf(HomeFragment::class.java, VersionsFragment::class.java,
        SettingsFragment::class.java, AccountFragment::class.java, LogFragment::class.java)
    private val titles = listOf(R.string.nav_home, R.string.nav_versions, R.string.nav_settings,
        R.string.nav_account, R.string.nav_log)

    @Test
    fun startOpensHomeWithTheDefaults() {
        // A first start selects the default account "NebulaPlayer", the "bmcl" download source and
        // the home screen, with five items in the bottom bar.
        val activity = startMain()
        assertEquals("NebulaPlayer", Prefs.currentAccount)
        assertEquals("bmcl", Prefs.downloadSource)
        assertEquals(activity.getString(R.string.nav_home), activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(5, activity.findViewById<BottomNavigationView>(R.id.bottomNav).menu.size())
        assertEquals(listOf(HomeFragment::class.java), visibleFragments(activity))
    }

    @Test
    fun savedLightThemeIsApplied() {
        Prefs.themeMode = "light"
        val activity = startMain()
        val background = TypedValue()
        activity.theme.resolveAttribute(android.R.attr.windowBackground, background, true)
        // With the light theme saved, the window background resolves to the bg_dark_light color.
        assertEquals(activity.getColor(R.color.bg_dark_light), background.data)
    }

    @Test
    fun bottomBarAndDrawerSwitchScreens() {
        val activity = startMain()
        val bottom = activity.findViewById<BottomNavigationView>(R.id.bottomNav)
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawerLayout)
        val drawerMenu = activity.findViewById<NavigationView>(R.id.navView).menu
        val bottomIds = listOf(R.id.nav_home, R.id.nav_versions, R.id.nav_settings, R.id.nav_account, R.id.nav_log)
        val drawerIds = listOf(R.id.drawer_home, R.id.drawer_versions, R.id.drawer_settings, R.id.drawer_account, R.id.drawer_log)
        // Walks the bottom bar from the last item down so every step is a real change away from
        // the starting home screen; the drawer pass then also checks that the bottom bar follows
        // the drawer's choice.
        for (i in 4 downTo 0) {
            bottom.selectedItemId = bottomIds[i]
            idle()
            assertEquals(listOf(screens[i]), visibleFragments(activity))
            assertEquals(activity.getString(titles[i]), activity.findViewById<Toolbar>(R.id.toolbar).title)
        }
        for (i in 0..4) {
            drawer.openDrawer(GravityCompat.START)
            drawerMenu.performIdentifierAction(drawerIds[i], 0)
            idle()
            assertEquals(listOf(screens[i]), visibleFragments(activity))
            assertEquals(activity.getString(titles[i]), activity.findViewById<Toolbar>(R.id.toolbar).title)
            assertEquals(bottomIds[i], bottom.selectedItemId)
        }
    }

    @Test
    fun homeButtonAndCardsOpenTheirScreens() {
        val activity = startMain()
        val home = activity.screen<HomeFragment>()
        // The install button opens versions (1), the Java card settings (2) and the account card
        // accounts (3), returning home between clicks.
        for ((id, screen) in listOf(R.id.installNewBtn to 1, R.id.javaCard to 2, R.id.accountCard to 3)) {
            home.view<View>(id).performClick()
            idle()
            assertEquals(listOf(screens[screen]), visibleFragments(activity))
            activity.navigateTo(0)
            idle()
        }
    }

    @Test
    fun memoryFollowsTheDeviceRam() {
        val context = RuntimeEnvironment.getApplication()
        // With 6 GB of RAM the maximum becomes 3072 MB and the minimum 1536 MB; 16 GB still gives
        // a 3072 MB maximum.
        val memory = ActivityManager.MemoryInfo().apply { totalMem = 6L * 1024 * 1024 * 1024 }
        shadowOf(context.getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)
        AutoConfig.run(context)
        assertEquals(listOf(3072, 1536), listOf(Prefs.maxMemory, Prefs.minMemory))
        memory.totalMem = 16L * 1024 * 1024 * 1024
        AutoConfig.run(context)
        assertEquals(3072, Prefs.maxMemory)
        // A 4–6 GB device keeps the default maximum, so the step runs at every start: a chosen minimum stays.
        memory.totalMem = 5L * 1024 * 1024 * 1024
        Prefs.maxMemory = 2048
        Prefs.minMemory = 1536
        AutoConfig.run(context)
        // On a 5 GB device both values the user set stay as they were.
        assertEquals(listOf(2048, 1536), listOf(Prefs.maxMemory, Prefs.minMemory))
    }

    @Test
    fun backClosesAnOpenDrawer() {
        val activity = startMain()
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawerLayout)
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        // The drawer slides while it is drawn; nothing draws here, so it is moved on by hand.
        val settle = { idle(); drawer.computeScroll(); idle() }
        // The toolbar's navigation button, its only ImageButton, has just been clicked to open the
        // drawer.
        settle()
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))
        activity.onBackPressed()
        settle()
        assertFalse(drawer.isDrawerOpen(GravityCompat.START))
        // Back must only close the drawer, not finish the activity.
        assertFalse(activity.isFinishing)
    }

    @Test
    fun bindingsInflateTheirLayouts() {
        val inflater = startMain().layoutInflater
        // A binding's inflate throws when its layout lacks a view the binding requires, so these
        // calls alone are the check.
        FragmentVersionsBinding.inflate(inflater)
        ItemAccountBinding.inflate(inflater)
        ItemVersionBinding.inflate(inflater)
        NavHeaderBinding.inflate(inflater)
        OverlayTouchControlsBinding.inflate(inflater)
    }
}
