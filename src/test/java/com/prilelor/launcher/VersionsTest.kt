/*
 * Drives the versions screen of a MainActivity opened on index 1; setup waits until the status
 * shows the loaded count. The tests check the type filter, search and a failed refresh. They check
 * a full install file by file against the sha1s in the resolved version JSON, and a second install
 * that rewrites nothing. They also check a library whose bytes fail their sha1, a download
 * cancelled from its own progress callback, and Home's statistics read from the preferences.
 */
package com.prilelor.launcher

import android.content.DialogInterface
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.prilelor.launcher.core.DownloadListener
import com.prilelor.launcher.core.DownloadManager
import com.prilelor.launcher.core.DownloadTask
import com.prilelor.launcher.core.Urls
import com.prilelor.launcher.core.VersionManager
import com.prilelor.launcher.data.Prefs
import com.prilelor.launcher.stubs.GameDownloads
import com.prilelor.launcher.stubs.StandIn
import com.prilelor.launcher.ui.home.HomeFragment
import com.prilelor.launcher.ui.versions.VersionsFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowDialog
import java.io.File

class VersionsTest : AppTest() {
    private lateinit var activity: MainActivity
    private lateinit var versions: VersionsFragment

    @Before
    fun openVersions() {
        activity = startOn(1)
        versions = activity.screen()
        waitUntil { status().startsWith("共") }
    }

    private fun status() = versions.view<TextView>(R.id.logText).text.toString()
    /**
     * Keeps only shown texts that start with a digit and contain no "·", which leaves the rows'
     * version names.
     */
    private fun listed(): List<String> = texts(versions.view<RecyclerView>(R.id.recyclerView))
        .filter { it[0].isDigit() && !it.contains("·") }

    private fun install(id: String) {
        // Clicks the row whose name matches, idles so the dialog appears, then confirms with the
        // positive button.
        row(versions.view<RecyclerView>(R.id.recyclerView), R.id.versionName, id).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun browsesSearchesAndRefreshes() {
        // The served manifest has three releases and one snapshot. Type position 0 lists the three
        // releases, and position 1 after a refresh lists only 23w31a.
        assertEquals("共 3 个版本", status())
        assertEquals(listOf("1.20.1", "1.19.4", "1.12.2"), listed())

        versions.view<EditText>(R.id.searchEdit).setText("1.19")
        idle()
        assertEquals(listOf("1.19.4"), listed())
        versions.view<EditText>(R.id.searchEdit).setText("")

        versions.view<Spinner>(R.id.typeSpinner).setSelection(1)
        versions.view<MaterialButton>(R.id.refreshBtn).performClick()
        waitUntil { status() == "共 1 个版本" }
        idle()
        assertEquals(listOf("23w31a"), listed())

        // With StandIn.down set, the refresh must end in the load-failure status, with the button
        // enabled again.
        StandIn.down = true
        versions.view<MaterialButton>(R.id.refreshBtn).performClick()
        waitUntil { status().startsWith("加载失败: ") }
        assertTrue(versions.view<MaterialButton>(R.id.refreshBtn).isEnabled)
    }

    @Test
    fun installsAVersionOnceAndHomeShowsIt() {
        install("1.20.1")
        val progress = versions.view<LinearProgressIndicator>(R.id.installProgress)
        waitUntil { VersionManager.isInstalled(activity, "1.20.1") && status().startsWith("共") }
        assertEquals(100, progress.progress)

        val json = VersionManager.resolveVersion(activity, "1.20.1")
        val client = json.getJSONObject("downloads").getJSONObject("client")
        // Maps each expected file to its sha1. These are the client jar, each library's artifact
        // or else its natives-linux classifier, and the log config. Each asset goes at
        // objects/<first two hash chars>/<hash>, so hash ab12… lands in objects/ab/ab12….
        val files = mutableMapOf(VersionManager.versionJarFile(activity, "1.20.1") to client.getString("sha1"))
        val libraries = json.getJSONArray("libraries")
        for (i in 0 until libraries.length()) {
            val downloads = libraries.getJSONObject(i).getJSONObject("downloads")
            val file = downloads.optJSONObject("artifact") ?: downloads.getJSONObject("classifiers").getJSONObject("natives-linux")
            files[File(VersionManager.librariesDir(activity), file.getString("path"))] = file.getString("sha1")
        }
        val index = JSONObject(File(VersionManager.assetsDir(activity), "indexes/standin-index.json").readText())
        for (name in index.getJSONObject("objects").keys()) {
            val hash = index.getJSONObject("objects").getJSONObject(name).getString("hash")
            files[File(VersionManager.assetsDir(activity), "objects/${hash.take(2)}/$hash")] = hash
        }
        val log = json.getJSONObject("logging").getJSONObject("client").getJSONObject("file")
        files[File(VersionManager.assetsDir(activity), "log_configs/client-1.12.xml")] = log.getString("sha1")
        // The osx-only jar must not have been downloaded, and it is left out of the sha1 check.
        val osxOnly = files.keys.single { it.name == "osx-only-1.0.jar" }
        assertFalse(osxOnly.exists())
        for ((file, sha1) in files - osxOnly) assertTrue(file.name, DownloadManager.checkSha1(file, sha1) && file.exists())

        // Keeps each file's modification time and waits 20 ms before reinstalling, so any file
        // written again would show a later time. All times must be unchanged.
        val stamps = files.keys.associateWith { it.lastModified() }
        Thread.sleep(20)
        install("1.20.1")
        waitUntil { status().startsWith("共") && progress.progress == 100 }
        assertEquals(stamps, files.keys.associateWith { it.lastModified() })

        activity.navigateTo(0)
        idle()
        val home = activity.screen<HomeFragment>()
        val spinner = home.view<Spinner>(R.id.versionSpinner)
        assertEquals(1, spinner.adapter.count)
        assertEquals("1.20.1", spinner.selectedItem)
        assertEquals(listOf("1", "已配置", "BMCL", "NebulaPlayer"),
            listOf(R.id.statVersions, R.id.statJava, R.id.statSource, R.id.statAccount).map { home.view<TextView>(it).text.toString() })
    }

    @Test
    fun aLibraryWithTheWrongSha1FailsTheInstall() {
        // This flag makes the stub serve the library's bytes reversed, so its sha1 check fails.
        // The status must name lib-1.0.jar, and the version must stay uninstalled.
        GameDownloads.brokenLibrary = true
        install("1.19.4")
        waitUntil { status().startsWith("安装失败: ") }
        assertTrue(status(), status().contains("lib-1.0.jar"))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertFalse(VersionManager.isInstalled(activity, "1.19.4"))
    }

    @Test
    fun aDownloadCancelledWhileRunningIsNotReportedDone() = runBlocking {
        val outcome = mutableListOf<String>()
        // The listener is lateinit so its own onProgress can set cancelled at the first progress
        // report. downloadAll must then report only "Cancelled" through onError, never onAllDone.
        lateinit var listener: DownloadListener
        listener = DownloadListener(onProgress = { _, _, _ -> listener.cancelled = true },
            onError = { outcome += it }, onAllDone = { outcome += "done" })
        DownloadManager.downloadAll(listOf(DownloadTask(Urls.manifest(), File(activity.cacheDir, "manifest.json"))), listener)
        assertEquals(listOf("Cancelled"), outcome)
    }

    @Test
    fun homeShowsSourceJavaAndAccountFromPrefs() {
        Prefs.downloadSource = "mojang"
        Prefs.javaPath = ""
        Prefs.currentAccount = ""
        activity.navigateTo(0)
        idle()
        val home = activity.screen<HomeFragment>()
        home.refreshData()
        // With no versions, Java or account, Home shows "0" and dashes, and "mojang" is labelled
        // "Mojang". The spinner shows the no-versions text.
        assertEquals(listOf("0", "—", "Mojang", "—"),
            listOf(R.id.statVersions, R.id.statJava, R.id.statSource, R.id.statAccount).map { home.view<TextView>(it).text.toString() })
        assertEquals(activity.getString(R.string.home_no_versions), home.view<Spinner>(R.id.versionSpinner).selectedItem)
    }
}
