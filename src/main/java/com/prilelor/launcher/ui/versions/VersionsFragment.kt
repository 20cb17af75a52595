/*
 * Lists remote versions of the type picked in the spinner, filters them by search text and
 * installs the one the user picks, showing progress. onCreateView wires the views and starts
 * loadVersions. loadVersions fetches the manifest and the version list on the IO dispatcher,
 * stores the result in versions, then calls filter, which rebuilds filtered. The adapter keeps
 * filtered by reference. Clicking a version opens a dialog whose button calls installVersion. On
 * success the install posts results back to the UI, calls onInstallDone and reloads the list.
 */
package com.prilelor.launcher.ui.versions

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.prilelor.launcher.R
import com.prilelor.launcher.core.VersionInfo
import com.prilelor.launcher.core.VersionManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VersionsFragment : Fragment() {

    private lateinit var typeSpinner:  Spinner
    private lateinit var refreshBtn:   MaterialButton
    private lateinit var searchEdit:   EditText
    private lateinit var recyclerView: RecyclerView
    private lateinit var installProgress: LinearProgressIndicator
    private lateinit var logText:      TextView

    /**
     * Full result of the last successful load; a failed load leaves it untouched.
     */
    private val versions = mutableListOf<VersionInfo>()
    /**
     * Same list object the adapter was given, so it must be cleared and refilled in place, never
     * reassigned.
     */
    private val filtered = mutableListOf<VersionInfo>()
    private lateinit var adapter: VersionAdapter

    /**
     * Called on the main thread after a successful install, before the list reloads.
     */
    var onInstallDone: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_versions, container, false)

        typeSpinner      = v.findViewById(R.id.typeSpinner)
        refreshBtn       = v.findViewById(R.id.refreshBtn)
        searchEdit       = v.findViewById(R.id.searchEdit)
        recyclerView     = v.findViewById(R.id.recyclerView)
        installProgress  = v.findViewById(R.id.installProgress)
        logText          = v.findViewById(R.id.logText)

        // Type spinner
        val types = listOf("正式版" to "release", "快照版" to "snapshot")
        // Only the labels reach the spinner. loadVersions turns position 0 into release and any
        // other position into snapshot. Changing the selection does not reload by itself; it takes
        // effect on the next refresh.
        typeSpinner.adapter = ArrayAdapter(requireContext(),
            android.R.layout.simple_spinner_item, types.map { it.first }).also {
            it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

        // RecyclerView adapter
        adapter = VersionAdapter(filtered) { info -> onVersionClick(info) }
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter

        refreshBtn.setOnClickListener { loadVersions() }

        searchEdit.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { filter() }
            override fun afterTextChanged(s: android.text.Editable?) {}
        })

        // Every new view starts a load, so the list is fetched again after the view is recreated.
        loadVersions()
        return v
    }

    private fun filter() {
        // Case-insensitive substring match: typing " 1.2 " becomes "1.2" and matches ids such as
        // "1.20.1".
        val q = searchEdit.text.toString().trim().lowercase()
        filtered.clear()
        if (q.isEmpty()) filtered.addAll(versions)
        else filtered.addAll(versions.filter { it.id.lowercase().contains(q) })
        // A whole-list notify, because filtered is rebuilt wholesale rather than edited item by
        // item.
        adapter.notifyDataSetChanged()
    }

    private fun loadVersions() {
        // Disables refresh while a load runs; the button is re-enabled after both success and
        // failure.
        refreshBtn.isEnabled = false
        logText.text = "加载中..."
        lifecycleScope.launch {
            try {
                // An exception from either fetch lands in the catch, keeping the previous list on
                // screen.
                withContext(Dispatchers.IO) { VersionManager.fetchManifest() }
                // The spinner is read after the manifest fetch, so a selection made while fetching
                // is the one used.
                val type = if (typeSpinner.selectedItemPosition == 0) "release" else "snapshot"
                val list = withContext(Dispatchers.IO) { VersionManager.listRemoteVersions(type) }
                versions.clear()
                versions.addAll(list)
                filter()
                logText.text = "共 ${list.size} 个版本"
            } catch (e: Exception) {
                logText.text = "加载失败: ${e.message}"
            }
            refreshBtn.isEnabled = true
        }
    }

    private fun onVersionClick(info: VersionInfo) {
        // A detached fragment has no context, so the click is ignored.
        val ctx = context ?: return
        val installed = VersionManager.isInstalled(ctx, info.id)
        val msg = buildString {
            append("版本: ${info.id}\n")
            append("类型: ${info.type}\n")
            append("状态: ${if (installed) "已安装" else "未安装"}\n")
            // Keeps at most the first ten characters of releaseTime.
            append("发布: ${info.releaseTime.take(10)}")
        }
        AlertDialog.Builder(ctx)
            .setTitle(info.id)
            .setMessage(msg)
            .setPositiveButton(if (installed) "重新安装" else "安装") { _, _ ->
                installVersion(info.id)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private fun installVersion(versionId: String) {
        val ctx = context ?: return
        // Refresh stays disabled until the success, error or exception path re-enables it.
        refreshBtn.isEnabled = false
        installProgress.visibility = View.VISIBLE
        installProgress.progress = 0
        logText.text = "开始安装 $versionId ..."

        lifecycleScope.launch {
            try {
                // The callbacks may run off the main thread, so each one posts through
                // runOnUiThread. If the activity is gone, the update is dropped.
                withContext(Dispatchers.IO) {
                    VersionManager.install(
                        ctx, versionId,
                        { msg: String ->
                            activity?.runOnUiThread { logText.text = msg }
                        },
                        { done: Int, total: Int ->
                            activity?.runOnUiThread {
                                // Integer percentage: done 3 of total 8 gives 300 / 8 = 37. A
                                // total of 0 is skipped to avoid dividing by zero.
                                if (total > 0) installProgress.progress = done * 100 / total
                            }
                        },
                        {
                            // On success the bar stays visible at 100. loadVersions disables
                            // refresh again until the reload finishes.
                            activity?.runOnUiThread {
                                installProgress.progress = 100
                                logText.text = "安装完成: $versionId"
                                refreshBtn.isEnabled = true
                                onInstallDone?.invoke()
                                loadVersions()
                            }
                        },
                        { err: String ->
                            activity?.runOnUiThread {
                                // The error path hides the bar and shows a dialog built with the
                                // context captured when the install started.
                                installProgress.visibility = View.GONE
                                logText.text = "安装失败: $err"
                                refreshBtn.isEnabled = true
                                AlertDialog.Builder(ctx)
                                    .setTitle("安装失败")
                                    .setMessage(err)
                                    .setPositiveButton(R.string.ok, null)
                                    .show()
                            }
                        }
                    )
                }
            } catch (e: Exception) {
                // Handles exceptions that escape install itself rather than arriving through the
                // error callback; this block runs on the main thread.
                installProgress.visibility = View.GONE
                logText.text = "安装失败: ${e.message}"
                refreshBtn.isEnabled = true
            }
        }
    }
}
