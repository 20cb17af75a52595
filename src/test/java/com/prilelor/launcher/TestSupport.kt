package com.prilelor.launcher

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import com.prilelor.launcher.ui.home.HomeFragment
import com.prilelor.launcher.ui.log.LogFragment
import kotlinx.coroutines.runBlocking
import java.time.Duration
import androidx.fragment.app.Fragment
import com.prilelor.launcher.core.GameLauncher
import com.prilelor.launcher.core.VersionManager
import com.prilelor.launcher.data.AccountManager
import com.prilelor.launcher.stubs.GameDownloads
import com.prilelor.launcher.stubs.StandIn
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric gives every test a new application and files, but the app's singletons live on:
 * what they kept is dropped after each test, so the next one starts as a new install.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @After
    fun forgetSingletons() {
        GameLauncher.getProcess()?.waitFor()
        set(AccountManager, "accounts", mutableListOf<Any>())
        set(AccountManager, "loaded", false)
        set(VersionManager, "remoteVersions", emptyList<Any>())
        set(GameLauncher, "process", null)
        StandIn.down = false
        GameDownloads.brokenLibrary = false
        GameDownloads.javaMirrorsDown = false
    }

    private fun set(target: Any, name: String, value: Any?) =
        target.javaClass.getDeclaredField(name).apply { isAccessible = true }.set(target, value)

    /** The controller of the activity last started, to pause and resume it. */
    lateinit var controller: ActivityController<MainActivity>

    fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).also { controller = it }.setup().get()

    /** Starts MainActivity with the stand-ins up and opens the screen at that index. */
    fun startOn(index: Int): MainActivity {
        StandIn.start()
        return startMain().also { it.navigateTo(index); idle() }
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    fun waitUntil(seconds: Int = 30, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** Runs the main looper through a second of its clock, so animations end. */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    inline fun <reified T : Fragment> MainActivity.screen(): T =
        supportFragmentManager.fragments.filterIsInstance<T>().single()

    fun install(activity: MainActivity, id: String) = runBlocking {
        VersionManager.install(activity, id, {}, { _, _ -> }, {}, { throw AssertionError(it) })
    }

    fun log(activity: MainActivity): String = activity.screen<LogFragment>().view<TextView>(R.id.logText).text.toString()

    /** Launches the version chosen on Home and returns what the Log screen shows once the game has exited. */
    fun launchFromHome(activity: MainActivity, version: String? = null): String {
        activity.navigateTo(0)
        idle()
        val home = activity.screen<HomeFragment>()
        home.refreshData()
        val spinner = home.view<Spinner>(R.id.versionSpinner)
        if (version != null) spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == version })
        home.view<Button>(R.id.launchBtn).performClick()
        waitUntil { visibleFragments(activity) == listOf(LogFragment::class.java) && log(activity).contains("游戏退出") }
        return log(activity)
    }

    fun visibleFragments(activity: MainActivity): List<Class<*>> =
        activity.supportFragmentManager.fragments.filter { it.isVisible }.map { it.javaClass }

    fun <T : View> Fragment.view(id: Int): T = requireView().findViewById(id)

    /** The list's row whose TextView with that id shows the text. */
    fun row(list: ViewGroup, id: Int, text: String): View =
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView>(id).text == text }

    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
