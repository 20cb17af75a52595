/*
 * Settings screen that binds the layout's widgets, fills them from Prefs in load and writes them
 * back in save when the save button is tapped. Spinner positions map to stored keys by index, so
 * the label lists in onCreateView and the key lists in load and save must stay in the same order.
 * Java can be detected, which only fills the path field, or downloaded through JavaRuntimeManager
 * on the IO dispatcher, whose listener callbacks post progress to the UI thread and store the
 * installed binary path in Prefs at once. The isDownloading flag and the disabled buttons keep one
 * download running at a time.
 */
package com.prilelor.launcher.ui.settings

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.slider.Slider
import com.prilelor.launcher.R
import com.prilelor.launcher.core.AutoConfig
import com.prilelor.launcher.core.JavaRuntimeManager
import com.prilelor.launcher.core.DownloadListener
import com.prilelor.launcher.data.Prefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsFragment : Fragment() {

    /**
     * Called after every save; the host sets it, and when it is null nothing happens.
     */
    var onSaved: (() -> Unit)? = null
    /**
     * Called only when save finds the theme key differs from the stored one, and always after
     * onSaved.
     */
    var onThemeChanged: (() -> Unit)? = null

    private lateinit var javaPathEdit: EditText
    private lateinit var javaInfo: TextView
    private lateinit var detectJavaBtn: MaterialButton
    private lateinit var downloadJavaBtn: MaterialButton
    private lateinit var javaDownloadProgress: ProgressBar
    private lateinit var javaDownloadStatus: TextView
    private lateinit var maxMemValue: TextView
    private lateinit var maxMemSlider: Slider
    private lateinit var sourceSpinner: Spinner
    private lateinit var themeSpinner: Spinner
    private lateinit var javaArgsEdit: EditText
    private lateinit var saveBtn: MaterialButton

    /**
     * Set on the UI thread before the coroutine starts and cleared in its finally block, so a
     * second request in between only shows a toast.
     */
    private var isDownloading = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)

        javaPathEdit = view.findViewById(R.id.javaPathEdit)
        javaInfo = view.findViewById(R.id.javaInfo)
        detectJavaBtn = view.findViewById(R.id.detectJavaBtn)
        downloadJavaBtn = view.findViewById(R.id.downloadJavaBtn)
        javaDownloadProgress = view.findViewById(R.id.javaDownloadProgress)
        javaDownloadStatus = view.findViewById(R.id.javaDownloadStatus)
        maxMemValue = view.findViewById(R.id.maxMemValue)
        maxMemSlider = view.findViewById(R.id.maxMemSlider)
        sourceSpinner = view.findViewById(R.id.sourceSpinner)
        themeSpinner = view.findViewById(R.id.themeSpinner)
        javaArgsEdit = view.findViewById(R.id.javaArgsEdit)
        saveBtn = view.findViewById(R.id.saveBtn)

        // Pairs of label and stored key; only the labels go into the adapter, and the keys are
        // matched again by position in load and save.
        val sources = listOf("自动 (推荐)" to "auto", "BMCLAPI" to "bmcl", "Mojang 官方" to "mojang")
        val srcAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, sources.map { it.first })
        srcAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        sourceSpinner.adapter = srcAdapter

        val themes = listOf("深色模式" to "dark", "浅色模式" to "light")
        val themeAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, themes.map { it.first })
        themeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        themeSpinner.adapter = themeAdapter

        // The fraction is truncated for display, and save truncates it the same way with toInt.
        maxMemSlider.addOnChangeListener { _, value, _ ->
            maxMemValue.text = "${value.toInt()} MB"
        }

        detectJavaBtn.setOnClickListener {
            // The detected path goes only into the edit field; Prefs.javaPath changes only when
            // save runs.
            val path = AutoConfig.detectJava()
            if (path != null) {
                javaPathEdit.setText(path)
                Toast.makeText(context, "已检测到 Java: $path", Toast.LENGTH_SHORT).show()
                // The path is passed in because Prefs.javaPath still holds the old value at this
                // point.
                updateDeviceInfo(path)
            } else {
                Toast.makeText(context, "未检测到 Java，点击\"下载 Java\"自动安装", Toast.LENGTH_LONG).show()
            }
        }

        downloadJavaBtn.setOnClickListener {
            showJavaDownloadDialog()
        }

        saveBtn.setOnClickListener {
            save()
        }

        // load runs first so the widgets show the stored values, and updateDeviceInfo then reads
        // the stored Java path by default.
        load()
        updateDeviceInfo()

        return view
    }

    private fun showJavaDownloadDialog() {
        val ctx = context ?: return
        // Dialog items are built in the same order as versions, so the clicked index maps straight
        // back to its entry.
        val versions = JavaRuntimeManager.listVersions()
        val versionNames = versions.map { "${it.displayName} - ${it.description}" }

        AlertDialog.Builder(ctx)
            .setTitle("选择 Java 版本")
            .setItems(versionNames.toTypedArray()) { _, which ->
                val version = versions[which].version
                startJavaDownload(version)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun startJavaDownload(version: String) {
        // A detached fragment has no context, so the request is silently dropped.
        val ctx = context ?: return
        if (isDownloading) {
            Toast.makeText(ctx, "正在下载中，请稍候...", Toast.LENGTH_SHORT).show()
            return
        }

        // The flag and buttons change before launch, so a tap that arrives before the coroutine
        // runs is already rejected.
        isDownloading = true
        downloadJavaBtn.isEnabled = false
        detectJavaBtn.isEnabled = false
        javaDownloadProgress.visibility = View.VISIBLE
        javaDownloadStatus.visibility = View.VISIBLE
        javaDownloadProgress.progress = 0
        javaDownloadStatus.text = "准备下载 Java $version ..."

        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // The listener callbacks may run off the main thread, so each one posts
                    // through runOnUiThread; if the activity is gone, that update is dropped.
                    JavaRuntimeManager.downloadJava(ctx, version, DownloadListener(
                        onProgress = { current, total, _ ->
                            activity?.runOnUiThread {
                                if (total > 0) {
                                    // The multiplication comes first to keep integer precision,
                                    // e.g. current 5,242,880 and total 10,485,760 give 524,288,000
                                    // / 10,485,760 = 50.
                                    val pct = (current * 100 / total).toInt()
                                    javaDownloadProgress.progress = pct
                                    javaDownloadStatus.text = "下载中: ${formatSize(current)} / ${formatSize(total)} ($pct%)"
                                } else {
                                    javaDownloadStatus.text = "下载中: ${formatSize(current)}"
                                }
                            }
                        },
                        onLog = { stage ->
                            activity?.runOnUiThread {
                                javaDownloadStatus.text = stage
                            }
                        },
                        onAllDone = {
                            activity?.runOnUiThread {
                                // Unlike detection, a finished download stores the path in Prefs
                                // right away, without waiting for save.
                                val binPath = JavaRuntimeManager.getJavaBin(ctx, version)
                                Prefs.javaPath = binPath
                                javaPathEdit.setText(binPath)
                                javaDownloadProgress.progress = 100
                                javaDownloadStatus.text = "Java $version 安装完成！"
                                Toast.makeText(ctx, "Java $version 安装成功", Toast.LENGTH_LONG).show()
                                // With no argument, this reads the Prefs.javaPath that was just
                                // stored.
                                updateDeviceInfo()
                            }
                        }
                    ))
                }
            } catch (e: Exception) {
                activity?.runOnUiThread {
                    javaDownloadStatus.text = "下载失败: ${e.message}"
                    Toast.makeText(ctx, "下载失败: ${e.message}", Toast.LENGTH_LONG).show()
                }
            } finally {
                // This runs after success and after failure alike and re-enables the buttons,
                // while the bar and the status text stay visible with the final message.
                activity?.runOnUiThread {
                    isDownloading = false
                    downloadJavaBtn.isEnabled = true
                    detectJavaBtn.isEnabled = true
                }
            }
        }
    }

    /**
     * Uses binary units: 512 gives "512 B", 1536 gives "1.5 KB", and 1,048,576 gives "1.0 MB".
     */
    private fun formatSize(bytes: Long): String {
        return when {
            bytes >= 1024 * 1024 -> String.format("%.1f MB", bytes / (1024.0 * 1024))
            bytes >= 1024 -> String.format("%.1f KB", bytes / 1024.0)
            else -> "$bytes B"
        }
    }

    /**
     * The default is read from Prefs at each call, so a plain call reflects the latest stored
     * path.
     */
    private fun updateDeviceInfo(javaPath: String = Prefs.javaPath) {
        val ctx = context ?: return
        // A missing or non-numeric totalMemoryMb becomes 0, and that 0 is also what
        // getRecommendedMemory receives.
        val totalMem = AutoConfig.getDeviceInfo(ctx)["totalMemoryMb"]?.toIntOrNull() ?: 0
        val hasJava = javaPath.isNotBlank()
        if (hasJava) {
            // A null version is shown with the fallback label instead of failing.
            val version = AutoConfig.getJavaVersion(javaPath)
            javaInfo.text = "设备内存: ${totalMem}MB · 推荐: ${AutoConfig.getRecommendedMemory(totalMem)}MB · Java: ${version ?: "未知"}"
        } else {
            javaInfo.text = "设备内存: ${totalMem}MB · 推荐: ${AutoConfig.getRecommendedMemory(totalMem)}MB · 未检测到 Java"
        }
    }

    private fun load() {
        javaPathEdit.setText(Prefs.javaPath)
        maxMemSlider.value = Prefs.maxMemoryMb.toFloat()
        maxMemValue.text = "${Prefs.maxMemoryMb} MB"
        javaArgsEdit.setText(Prefs.javaArgs)

        // Keys are in the same order as the spinner entries
        val sources = listOf("auto", "bmcl", "mojang")
        // A stored key that is not in the list gives -1, which is raised to 0, so the spinner
        // falls back to its first entry.
        val idx = sources.indexOf(Prefs.downloadSource).coerceAtLeast(0)
        sourceSpinner.setSelection(idx)

        val themes = listOf("dark", "light")
        // An unknown theme key falls back to the first entry, dark, in the same way.
        val themeIdx = themes.indexOf(Prefs.themeMode).coerceAtLeast(0)
        themeSpinner.setSelection(themeIdx)
    }

    private fun save() {
        // The value is trimmed, so a path made only of spaces is stored blank and updateDeviceInfo
        // treats it as no Java.
        Prefs.javaPath = javaPathEdit.text.toString().trim()
        Prefs.maxMemoryMb = maxMemSlider.value.toInt()
        Prefs.javaArgs = javaArgsEdit.text.toString().trim()

        val sources = listOf("auto", "bmcl", "mojang")
        // The selected position indexes this list directly, so it relies on the adapter order in
        // onCreateView.
        Prefs.downloadSource = sources[sourceSpinner.selectedItemPosition]

        val themes = listOf("dark", "light")
        val newTheme = themes[themeSpinner.selectedItemPosition]
        // The comparison must happen before Prefs.themeMode is overwritten, or a change could
        // never be seen.
        val themeChanged = newTheme != Prefs.themeMode
        Prefs.themeMode = newTheme

        Toast.makeText(context, R.string.settings_saved, Toast.LENGTH_SHORT).show()
        // onSaved fires before onThemeChanged, so the host always sees the saved values first.
        onSaved?.invoke()
        if (themeChanged) {
            onThemeChanged?.invoke()
        }
    }
}
