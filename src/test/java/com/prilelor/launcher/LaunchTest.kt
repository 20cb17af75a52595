/*
 * Robolectric tests of launching from the home screen, plus direct checks of
 * GameLauncher.rulesApply. Each test starts on screen 0; install and launchFromHome come from
 * AppTest, and the returned log text is searched for expected arguments, JVM options, native files
 * and the exit line. The same log is read back from the log screen to check what arrives while the
 * app is paused and what the clear button leaves.
 */
package com.prilelor.launcher

import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import com.prilelor.launcher.core.GameLauncher
import com.prilelor.launcher.core.VersionManager
import com.prilelor.launcher.data.AccountManager
import com.prilelor.launcher.data.Prefs
import com.prilelor.launcher.ui.home.HomeFragment
import com.prilelor.launcher.ui.log.LogFragment
import com.prilelor.launcher.ui.versions.VersionsFragment
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

class LaunchTest : AppTest() {
    private lateinit var activity: MainActivity
    private lateinit var home: HomeFragment

    @Before
    fun start() {
        activity = startOn(0)
        home = activity.screen()
    }

    @Test
    fun launchesTheGameAndShowsItsOutput() {
        install(activity, "1.12.2")
        install(activity, "1.20.1")
        // A library file put in place by hand whose rules allow only osx, so its absence from the
        // launch shows rules decide the classpath even when the file exists.
        val osxOnly = File(VersionManager.librariesDir(activity), "com/example/standin/osx-only/1.0/osx-only-1.0.jar")
        osxOnly.parentFile!!.mkdirs()
        osxOnly.writeText("kept off by its rules")
        val log = launchFromHome(activity, "1.20.1")
        val account = Prefs.currentAccount
        // Expected: the account name, version, asset index id, memory from Prefs, the linux OS
        // property, the native library, the version jar path, a library jar and the exit line.
        for (line in listOf("启动 Minecraft ...", "arg: $account", "arg: 1.20.1", "arg: standin-index",
                "-Xmx${Prefs.maxMemory}m", "-Dstandin.os=linux", "liblwjgl.so",
                VersionManager.versionJarFile(activity, "1.20.1").path, "lib-1.0.jar",
                "========== 游戏退出 (code: 0) ==========")) {
            assertTrue(line, log.contains(line))
        }
        assertTrue(log.contains("arg: " + AccountManager.get(activity, account)!!.uuid))
        // Must not appear: the demo flag, any unreplaced "${" placeholder, the osx-only library or
        // the macOS thread flag.
        for (absent in listOf("--demo", "\${", "osx-only", "-XstartOnFirstThread")) assertFalse(absent, log.contains(absent))
        // Natives are extracted into a folder per version, and only the one native library is
        // there.
        assertEquals(listOf("liblwjgl.so"), File(VersionManager.nativesDir(activity), "1.20.1").list()!!.toList())
        assertFalse(GameLauncher.isRunning())
        assertEquals("1.20.1", home.view<Spinner>(R.id.versionSpinner).selectedItem)
        val logFragment = activity.screen<LogFragment>()
        assertEquals("○ 游戏未运行", logFragment.view<TextView>(R.id.runningStatus).text)

        logFragment.view<MaterialButton>(R.id.clearBtn).performClick()
        assertEquals("", log(activity))
    }

    @Test
    fun theLogShowsWhatCameWhileTheAppWasPaused() {
        // Opens the log screen, pauses, delivers a line and an exit through home's callbacks, then
        // resumes: the log must end with both, so nothing sent while paused is lost.
        activity.navigateTo(4)
        idle()
        controller.pause()
        home.onLogLine!!("[Render thread/INFO]: Stopping!")
        home.onGameExit!!(0)
        controller.resume()
        val log = log(activity)
        assertTrue(log, log.endsWith("Stopping!\n========== 游戏退出 (code: 0) ==========\n"))
    }

    @Test
    fun launchesAVersionWithMinecraftArguments() {
        // 1.12.2 uses the older minecraftArguments form, whose userProperties value is "{}" and
        // whose asset index is "legacy".
        install(activity, "1.12.2")
        val log = launchFromHome(activity)
        for (line in listOf("arg: --userProperties", "arg: {}", "arg: 1.12.2", "arg: legacy", "lib-1.0.jar",
                "liblwjgl.so", "(code: 0)")) {
            assertTrue(line, log.contains(line))
        }
        assertFalse(log.contains("\${"))
    }

    @Test
    fun refusesAVersionThatIsNotInstalled() {
        install(activity, "1.20.1")
        home.refreshData()
        // The jar is removed after home has read its list, so home still offers the version while
        // isInstalled is false; launching must refuse with a toast and open the versions screen.
        VersionManager.versionJarFile(activity, "1.20.1").delete()
        home.view<Button>(R.id.launchBtn).performClick()
        idle()
        assertEquals(activity.getString(R.string.launch_no_version), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(VersionsFragment::class.java), visibleFragments(activity))
    }

    @Test
    fun aMissingJavaEndsInTheLaunchFailedDialog() {
        install(activity, "1.20.1")
        home.refreshData()
        // A Java path that does not exist must be reported both in the log, with the
        // launcher-error prefix, and in the failure dialog.
        Prefs.javaPath = "/nonexistent/bin/java"
        home.view<Button>(R.id.launchBtn).performClick()
        waitUntil { log(activity).contains("[启动器错误] Java 路径不存在: /nonexistent/bin/java") }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("Java 路径不存在: /nonexistent/bin/java", dialog.findViewById<TextView>(android.R.id.message)!!.text)
    }

    @Test
    fun rulesFollowTheOsAndNeverAFeature() {
        // The test host counts as linux: an os rule allows only its own OS, a later disallow for
        // linux overrides an earlier allow, and a rule with features never applies.
        fun rules(json: String) = GameLauncher.rulesApply(JSONArray(json))
        assertTrue(rules("""[{"action":"allow","os":{"name":"linux"}}]"""))
        assertFalse(rules("""[{"action":"allow","os":{"name":"osx"}}]"""))
        assertFalse(rules("""[{"action":"allow"},{"action":"disallow","os":{"name":"linux"}}]"""))
        assertTrue(rules("""[{"action":"allow"},{"action":"disallow","os":{"name":"windows"}}]"""))
        assertFalse(rules("""[{"action":"allow","features":{"is_demo_user":true}}]"""))
    }
}
