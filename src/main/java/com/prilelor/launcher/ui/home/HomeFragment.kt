/*
 * Home screen of the launcher, with a version picker, status cards and a launch button.
 * refreshData rebuilds the spinner and status texts from VersionManager and Prefs, and runs when
 * the view is created and on every resume. launchGame runs a fixed chain of checks: game running,
 * placeholder selection, account, Java path and installed version. It stops at the first check
 * that fails, otherwise it runs GameLauncher.launch on the IO dispatcher inside lifecycleScope.
 * The host sets the nullable navigation and log callbacks, and the safe calls skip any left null.
 */
package com.prilelor.launcher.ui.home

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.prilelor.launcher.MainActivity
import com.prilelor.launcher.R
import com.prilelor.launcher.core.AutoConfig
import com.prilelor.launcher.core.GameLauncher
import com.prilelor.launcher.core.LaunchError
import com.prilelor.launcher.core.VersionManager
import com.prilelor.launcher.data.AccountManager
import com.prilelor.launcher.data.Prefs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class HomeFragment : Fragment() {

    private lateinit var versionSpinner: Spinner
    private lateinit var launchBtn: Button
    private lateinit var installBtn: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var statVersions: TextView
    private lateinit var statJava: TextView
    private lateinit var statSource: TextView
    private lateinit var statAccount: TextView
    private lateinit var javaCard: View
    private lateinit var accountCard: View

    /**
     * The host sets these; handlers call them through ?.invoke, so a null callback makes its click
     * do nothing.
     */
    var onNavigateToVersions: (() -> Unit)? = null
    var onNavigateToSettings: (() -> Unit)? = null
    var onNavigateToAccount: (() -> Unit)? = null
    var onNavigateToLog: (() -> Unit)? = null
    var onLogLine: ((String) -> Unit)? = null
    var onGameExit: ((Int) -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_home, container, false)

        versionSpinner = v.findViewById(R.id.versionSpinner)
        launchBtn = v.findViewById(R.id.launchBtn)
        installBtn = v.findViewById(R.id.installNewBtn)
        progressBar = v.findViewById(R.id.progressBar)
        statVersions = v.findViewById(R.id.statVersions)
        statJava = v.findViewById(R.id.statJava)
        statSource = v.findViewById(R.id.statSource)
        statAccount = v.findViewById(R.id.statAccount)
        javaCard = v.findViewById(R.id.javaCard)
        accountCard = v.findViewById(R.id.accountCard)

        installBtn.setOnClickListener { onNavigateToVersions?.invoke() }
        launchBtn.setOnClickListener { launchGame() }
        javaCard.setOnClickListener { onNavigateToSettings?.invoke() }
        accountCard.setOnClickListener { onNavigateToAccount?.invoke() }

        // Runs after the lateinit views above are assigned, since refreshData reads them.
        refreshData()
        return v
    }

    override fun onResume() {
        super.onResume()
        refreshData()
    }

    fun refreshData() {
        try {
            // Returns early when the fragment is detached, leaving the views untouched.
            val ctx = context ?: return
            val versions = VersionManager.listLocalVersions(ctx)
            // With no local versions the spinner holds one placeholder string, and launchGame
            // compares the selection to that same string to tell it apart from a real version.
            val display = if (versions.isEmpty()) {
                listOf(getString(R.string.home_no_versions))
            } else versions
            val adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_item, display)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            versionSpinner.adapter = adapter
            launchBtn.isEnabled = versions.isNotEmpty()

            if (versions.isNotEmpty()) {
                val last = Prefs.selectedVersion
                // indexOf gives -1 when the saved version is missing, and coerceAtLeast(0) selects
                // the first entry instead.
                val idx = versions.indexOf(last).coerceAtLeast(0)
                versionSpinner.setSelection(idx)
            }

            statVersions.text = "${versions.size}"

            // Any other value, including blank, shows as Auto.
            statSource.text = when (Prefs.downloadSource) {
                "bmcl" -> "BMCL"
                "mojang" -> "Mojang"
                else -> "Auto"
            }

            statJava.text = if (Prefs.javaPath.isBlank()) "—" else "已配置"

            val name = Prefs.currentAccount
            statAccount.text = if (name.isNotBlank()) name else "—"
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun launchGame() {
        val ctx = context ?: return
        if (GameLauncher.isRunning()) {
            Toast.makeText(ctx, R.string.launch_game_running, Toast.LENGTH_SHORT).show()
            return
        }

        val selected = versionSpinner.selectedItem?.toString() ?: return
        if (selected == getString(R.string.home_no_versions)) {
            onNavigateToVersions?.invoke()
            return
        }

        // Saved before the later checks, so it stays the stored version even if the launch stops
        // below.
        Prefs.selectedVersion = selected

        val username = Prefs.currentAccount
        // A null from either branch falls through to the offline account below.
        val account = if (username.isNotBlank()) {
            AccountManager.get(ctx, username)
        } else null

        // Auto-create offline account if none exists
        val launchAccount = account ?: run {
            // Creates an offline account named Player, makes it current and refreshes so the
            // account card shows it.
            val a = AccountManager.addOffline(ctx, "Player")
            Prefs.currentAccount = a.username
            refreshData()
            a
        }

        // Detection runs only when no Java path is saved, and a found path is stored for later
        // launches. Otherwise a dialog offers MainActivity.navigateTo(2) and the launch stops.
        if (Prefs.javaPath.isBlank()) {
            val detected = AutoConfig.detectJava()
            if (detected != null) {
                Prefs.javaPath = detected
                refreshData()
            } else {
                AlertDialog.Builder(ctx)
                    .setTitle(R.string.launch_failed)
                    .setMessage(R.string.launch_no_java)
                    .setPositiveButton(R.string.yes) { _, _ ->
                        (activity as? MainActivity)?.navigateTo(2)
                    }
                    .setNegativeButton(R.string.no, null)
                    .show()
                return
            }
        }

        // Checked after the Java step, so a detected Java path stays saved even when the version
        // is missing.
        if (!VersionManager.isInstalled(ctx, selected)) {
            Toast.makeText(ctx, R.string.launch_no_version, Toast.LENGTH_SHORT).show()
            onNavigateToVersions?.invoke()
            return
        }

        // Show log view
        onNavigateToLog?.invoke()
        onLogLine?.invoke("========== 启动 $selected ==========")

        // The coroutine is cancelled when the fragment's lifecycle is destroyed, and withContext
        // moves the launch call off the main thread.
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    GameLauncher.launch(
                        ctx,
                        selected,
                        launchAccount,
                        { line ->
                            activity?.runOnUiThread {
                                // Each callback posts to the UI thread, and if the fragment has no
                                // activity the line or exit code is dropped.
                                onLogLine?.invoke(line)
                            }
                        },
                        { code ->
                            activity?.runOnUiThread {
                                onGameExit?.invoke(code)
                            }
                        },
                    )
                }
            } catch (e: LaunchError) {
                // This runs back on the main dispatcher after withContext, so a LaunchError can
                // show a dialog, while other exceptions only reach the log.
                onLogLine?.invoke("[启动器错误] ${e.message}")
                AlertDialog.Builder(ctx)
                    .setTitle(R.string.launch_failed)
                    .setMessage(e.message)
                    .setPositiveButton(R.string.ok, null)
                    .show()
            } catch (e: Exception) {
                onLogLine?.invoke("[启动器错误] ${e.message}")
            }
        }
    }
}
