/*
 * Drives the settings screen of a MainActivity opened on screen index 2 and checks what it saves
 * and what it shows again. Setup fetches the activity and its single SettingsFragment. AppTest's
 * helpers idle the main looper after clicks and poll with waitUntil while downloads run in the
 * background. The tests cover saved preferences surviving a new activity, a theme change
 * recreating the activity, three Java runtimes downloaded and one used to launch the game, a
 * download every mirror refuses, and tar archives unpacked from gzip and xz.
 */
package com.prilelor.launcher

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.TypedValue
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.slider.Slider
import com.prilelor.launcher.core.AutoConfig
import com.prilelor.launcher.core.JavaRuntimeManager
import com.prilelor.launcher.data.Prefs
import com.prilelor.launcher.stubs.GameDownloads
import com.prilelor.launcher.ui.home.HomeFragment
import com.prilelor.launcher.ui.settings.SettingsFragment
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.OutputStream
import java.util.zip.GZIPOutputStream

class SettingsTest : AppTest() {
    private lateinit var activity: MainActivity
    private lateinit var settings: SettingsFragment

    @Before
    fun openSettings() {
        activity = startOn(2)
        settings = activity.screen()
    }

    private fun status() = settings.view<TextView>(R.id.javaDownloadStatus).text.toString()

    /**
     * Opens the runtime choice dialog and clicks the item at that position. The first idle lets
     * the dialog appear before getLatestDialog reads it, and the second lets the choice's handlers
     * run. The download test below pairs choices 0, 1 and 2 with Java 21, 17 and 8.
     */
    private fun downloadJava(choice: Int) {
        settings.view<MaterialButton>(R.id.downloadJavaBtn).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, choice, 0)
        idle()
    }

    @Test
    fun savesAndShowsTheSettings() {
        Prefs.javaPath = ""
        settings.view<MaterialButton>(R.id.detectJavaBtn).performClick()
        val java = settings.view<EditText>(R.id.javaPathEdit).text.toString()
        assertEquals(AutoConfig.detectJava(), java)
        // The slider's 3072f must come back from Prefs as the Int 3072, and in a new activity as
        // the label "3072 MB".
        settings.view<Slider>(R.id.maxMemSlider).value = 3072f
        settings.view<EditText>(R.id.javaArgsEdit).setText("-XX:+UseZGC")
        settings.view<Spinner>(R.id.sourceSpinner).setSelection(2)
        settings.view<MaterialButton>(R.id.saveBtn).performClick()
        idle()
        assertEquals(listOf(java, 3072, "-XX:+UseZGC", "mojang"),
            listOf(Prefs.javaPath, Prefs.maxMemory, Prefs.javaArgs, Prefs.downloadSource))

        // Leaving Settings and then building a new MainActivity means the values checked below
        // come from the saved preferences, not from the old views. startMain also replaces the
        // test's controller.
        activity.navigateTo(0)
        idle()
        val reopened = startMain()
        reopened.navigateTo(2)
        idle()
        val shown = reopened.screen<SettingsFragment>()
        assertEquals(java, shown.view<EditText>(R.id.javaPathEdit).text.toString())
        assertEquals("3072 MB", shown.view<TextView>(R.id.maxMemValue).text)
        assertEquals("-XX:+UseZGC", shown.view<EditText>(R.id.javaArgsEdit).text.toString())
        assertEquals(2, shown.view<Spinner>(R.id.sourceSpinner).selectedItemPosition)
        assertTrue(shown.view<TextView>(R.id.javaInfo).text.endsWith("Java: ${AutoConfig.getJavaVersion(java)}"))
    }

    @Test
    fun aChangedThemeRecreatesTheActivityInIt() {
        // Holds the last activity created after registration, which is the one the theme change
        // builds.
        var recreated: Activity? = null
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(a: Activity, state: Bundle?) { recreated = a }
            override fun onActivityStarted(a: Activity) {}
            override fun onActivityResumed(a: Activity) {}
            override fun onActivityPaused(a: Activity) {}
            override fun onActivityStopped(a: Activity) {}
            override fun onActivitySaveInstanceState(a: Activity, state: Bundle) {}
            override fun onActivityDestroyed(a: Activity) {}
        })
        settings.view<Spinner>(R.id.themeSpinner).setSelection(1)
        settings.view<MaterialButton>(R.id.saveBtn).performClick()
        idle()
        assertEquals("light", Prefs.themeMode)
        assertTrue(activity.isDestroyed)
        val background = TypedValue()
        // Resolves windowBackground in the new activity's theme; it must equal the bg_dark_light
        // colour, since theme position 1 was saved as "light".
        recreated!!.theme.resolveAttribute(android.R.attr.windowBackground, background, true)
        assertEquals(activity.getColor(R.color.bg_dark_light), background.data)
        // The recreated activity shows Settings again, and then one screen at a time.
        val again = recreated as MainActivity
        idle()
        assertEquals(listOf(SettingsFragment::class.java), visibleFragments(again))
        again.navigateTo(0)
        idle()
        assertEquals(listOf(HomeFragment::class.java), visibleFragments(again))
    }

    @Test
    fun downloadsJavaAndLaunchesTheGameWithIt() {
        val runtime = File(activity.filesDir, "runtime")
        // Runtimes are fetched in the order 17, 8, 21. After each one, Prefs and the path field
        // point at that runtime's bin/java, the file is executable and the button is enabled
        // again.
        for ((choice, version) in listOf(1 to "17", 2 to "8", 0 to "21")) {
            downloadJava(choice)
            waitUntil { status() == "Java $version 安装完成！" }
            val bin = File(runtime, "jre-$version/bin/java")
            assertTrue(bin.canExecute())
            assertEquals(bin.path, Prefs.javaPath)
            assertEquals(bin.path, settings.view<EditText>(R.id.javaPathEdit).text.toString())
            assertTrue(settings.view<MaterialButton>(R.id.downloadJavaBtn).isEnabled)
            assertTrue(JavaRuntimeManager.getDownloadUrls(version, JavaRuntimeManager.getArch()).all { it.startsWith("https://") })
        }
        // Each runtime stays in its own folder, holding what its own archive unpacked.
        assertEquals(listOf("21", "17", "8"), JavaRuntimeManager.installedVersions(activity))
        assertEquals(setOf("jre-21", "jre-17", "jre-8"), runtime.list()!!.toSet())
        for (version in listOf("21", "17", "8")) {
            // Each release file names its own version, so no later archive overwrote an earlier
            // folder.
            assertEquals("JAVA_VERSION=\"$version\"\n", File(runtime, "jre-$version/release").readText())
        }
        assertTrue(JavaRuntimeManager.useJava(activity, "17"))
        val java = File(runtime, "jre-17/bin/java")
        assertEquals(java.path, Prefs.javaPath)

        // The log must carry -Dstandin.runtime with jre-17's java path and exit code 0, so the
        // launch used the runtime chosen by useJava.
        install(activity, "1.20.1")
        val log = launchFromHome(activity)
        assertTrue(log, log.contains("-Dstandin.runtime=${java.path}") && log.contains("(code: 0)"))
    }

    @Test
    fun aDownloadThatNoMirrorHasFails() {
        // With this flag set, the stub answers 404 for every runtime archive, so Java 21 (choice
        // 0) cannot be fetched. Both buttons must come back enabled, and nothing may count as
        // installed.
        GameDownloads.javaMirrorsDown = true
        downloadJava(0)
        waitUntil { status().startsWith("下载失败: ") }
        assertTrue(settings.view<MaterialButton>(R.id.downloadJavaBtn).isEnabled)
        assertTrue(settings.view<MaterialButton>(R.id.detectJavaBtn).isEnabled)
        assertFalse(JavaRuntimeManager.isInstalled(activity, "21"))
    }

    @Test
    fun archivesUnpackAndKeepInsideTheirFolder() {
        // Writes a tar holding a runtime file plus an entry named ../escaped.txt, passing the
        // stream through the given compressor. Each entry's size is set before its bytes are
        // written.
        fun archive(file: File, compress: (OutputStream) -> OutputStream) {
            TarArchiveOutputStream(compress(file.outputStream())).use { tar ->
                for ((name, text) in listOf("jre8/bin/java" to "#!/bin/sh\n", "../escaped.txt" to "outside")) {
                    tar.putArchiveEntry(TarArchiveEntry(name).apply { size = text.length.toLong() })
                    tar.write(text.toByteArray())
                    tar.closeArchiveEntry()
                }
            }
        }
        val dir = File(activity.cacheDir, "unpack")
        archive(File(activity.cacheDir, "a.tar.gz")) { GZIPOutputStream(it) }
        archive(File(activity.cacheDir, "a.tar.xz")) { XZCompressorOutputStream(it) }
        // Both archives unpack into sibling folders under unpack, so an escaping entry would land
        // in unpack itself. For example, unpack/gz/../escaped.txt is unpack/escaped.txt, the file
        // checked at the end.
        JavaRuntimeManager.extractTarGz(File(activity.cacheDir, "a.tar.gz"), File(dir, "gz"))
        JavaRuntimeManager.extractTarXz(File(activity.cacheDir, "a.tar.xz"), File(dir, "xz"))
        for (d in listOf("gz", "xz")) {
            assertEquals("#!/bin/sh\n", File(dir, "$d/jre8/bin/java").readText())
            assertEquals(File(dir, "$d/jre8"), JavaRuntimeManager.findJdkRoot(File(dir, d)))
        }
        assertFalse(File(dir, "escaped.txt").exists())
    }
}
