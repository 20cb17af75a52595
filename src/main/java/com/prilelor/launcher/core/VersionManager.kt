/*
 * Manages the local .minecraft tree inside the app's files directory and installs game versions
 * into it. fetchManifest fills the in-memory remoteVersions list, which listRemoteVersions filters
 * and install uses only as a fallback address for the version JSON, so both see nothing until a
 * fetch has run. install downloads the version JSON and asset index at once because the rest of
 * the job is read from them, then hands every library, asset object, log config and client jar to
 * DownloadManager.downloadAll in one batch. resolveVersion reads only local files and merges an
 * inherited parent into the child JSON.
 */
package com.prilelor.launcher.core

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * 游戏版本管理：版本清单、安装（版本 JSON、客户端、库、资源、日志配置）与本地目录结构
 */
object VersionManager {

    /** The versions of the last fetched manifest. */
    private var remoteVersions: List<VersionInfo> = emptyList()

    /**
     * Creates the root on every call so callers can rely on it existing; the subdirectories
     * returned below are not created here.
     */
    fun minecraftDir(context: Context): File = File(context.filesDir, ".minecraft").also { it.mkdirs() }
    fun librariesDir(context: Context): File = File(minecraftDir(context), "libraries")
    fun assetsDir(context: Context): File = File(minecraftDir(context), "assets")
    fun nativesDir(context: Context): File = File(minecraftDir(context), "natives")
    /**
     * For id "1.20.1" the version files are versions/1.20.1/1.20.1.json and
     * versions/1.20.1/1.20.1.jar.
     */
    private fun versionDir(context: Context, id: String) = File(minecraftDir(context), "versions/$id")
    private fun versionJsonFile(context: Context, id: String) = File(versionDir(context, id), "$id.json")
    fun versionJarFile(context: Context, id: String): File = File(versionDir(context, id), "$id.jar")

    /** Installed means the version JSON and the client jar are both in place. */
    fun isInstalled(context: Context, id: String): Boolean =
        versionJsonFile(context, id).exists() && versionJarFile(context, id).exists()

    /**
     * A missing versions folder gives null from listFiles and so an empty list; sorting is by
     * string, so "1.20.1" comes before "1.9".
     */
    fun listLocalVersions(context: Context): List<String> =
        File(minecraftDir(context), "versions").listFiles()
            ?.map { it.name }?.filter { isInstalled(context, it) }?.sorted() ?: emptyList()

    /**
     * Replaces remoteVersions as a whole; an unreachable manifest throws and leaves the previous
     * list in place, and an entry without releaseTime gets an empty string.
     */
    fun fetchManifest() {
        val url = Urls.manifest()
        val text = DownloadManager.getString(url) ?: throw Exception("无法获取版本清单: $url")
        val arr = JSONObject(text).getJSONArray("versions")
        remoteVersions = (0 until arr.length()).map { arr.getJSONObject(it) }.map {
            VersionInfo(it.getString("id"), it.getString("type"), it.getString("url"), it.optString("releaseTime"))
        }
    }

    /**
     * Matches the manifest's type string exactly and returns nothing before fetchManifest has
     * succeeded.
     */
    fun listRemoteVersions(type: String): List<VersionInfo> = remoteVersions.filter { it.type == type }

    /**
     * Downloads the version JSON, then the libraries this OS needs (natives included), the asset
     * index and its objects, the log config and last the client jar. onProgress counts files.
     */
    suspend fun install(
        context: Context,
        id: String,
        onLog: (String) -> Unit,
        onProgress: (Int, Int) -> Unit,
        onDone: () -> Unit,
        onError: (String) -> Unit,
    ) {
        val jsonFile = versionJsonFile(context, id)
        onLog("下载版本信息: $id")
        // Fetched before anything else and waited for, since every later step reads this file.
        DownloadManager.download(DownloadTask(Urls.versionJsonUrl(id), jsonFile,
            fallbackUrl = remoteVersions.firstOrNull { it.id == id }?.url))
        val json = JSONObject(jsonFile.readText())

        val tasks = mutableListOf<DownloadTask>()
        val libs = json.optJSONArray("libraries") ?: JSONArray()
        for (i in 0 until libs.length()) {
            val lib = libs.getJSONObject(i)
            // Libraries whose rules exclude this OS, or that have no downloads block, are skipped
            // entirely.
            if (!GameLauncher.rulesApply(lib.optJSONArray("rules"))) continue
            val downloads = lib.optJSONObject("downloads") ?: continue
            // The list starts with the artifact, which may be null; a native classifier is added
            // only when the natives map names one for this OS, with "${arch}" replaced by "64", so
            // "natives-windows-${arch}" looks up "natives-windows-64". filterNotNull drops
            // whichever is absent.
            val files = mutableListOf(downloads.optJSONObject("artifact"))
            val nativeKey = lib.optJSONObject("natives")?.optString(GameLauncher.currentOS())
            if (!nativeKey.isNullOrEmpty()) {
                files += downloads.optJSONObject("classifiers")?.optJSONObject(nativeKey.replace("\${arch}", "64"))
            }
            for (f in files.filterNotNull()) {
                val path = f.getString("path")
                // The same relative path gives both the download address and the place under
                // librariesDir.
                val (url, mirror) = Urls.libUrl(path)
                tasks += DownloadTask(url, File(librariesDir(context), path), f.optString("sha1"), f.optLong("size"), mirror)
            }
        }

        // The index is downloaded and waited for because its objects map is what lists the asset
        // files.
        json.optJSONObject("assetIndex")?.let { index ->
            val indexId = index.getString("id")
            val indexFile = File(assetsDir(context), "indexes/$indexId.json")
            val (url, fallback) = Urls.assetIndexUrl(index.getString("url"), indexId)
            onLog("下载资源索引: $indexId")
            DownloadManager.download(DownloadTask(url, indexFile, index.optString("sha1"), index.optLong("size"), fallback))
            val objects = JSONObject(indexFile.readText()).getJSONObject("objects")
            for (name in objects.keys()) {
                val entry = objects.getJSONObject(name)
                val hash = entry.getString("hash")
                // Each object is stored under the first two characters of its hash, so hash
                // "ab12…" goes to objects/ab/ab12…; the hash also serves as the checksum.
                val (objUrl, mirror) = Urls.assetUrl(hash)
                tasks += DownloadTask(objUrl, File(assetsDir(context), "objects/${hash.take(2)}/$hash"), hash,
                    entry.optLong("size"), mirror)
            }
        }

        // The client log config is saved under assets/log_configs by its id and has no mirror
        // address.
        json.optJSONObject("logging")?.optJSONObject("client")?.optJSONObject("file")?.let {
            tasks += DownloadTask(it.getString("url"), File(assetsDir(context), "log_configs/${it.getString("id")}"),
                it.optString("sha1"), it.optLong("size"))
        }

        // The client jar comes last: with it the version counts as installed.
        json.optJSONObject("downloads")?.optJSONObject("client")?.let {
            tasks += DownloadTask(it.getString("url"), versionJarFile(context, id), it.optString("sha1"),
                it.optLong("size"), Urls.versionJarUrl(id))
        }

        // done counts finished files, so progress starts at 0 of the total and rises by one per
        // file.
        var done = 0
        onProgress(0, tasks.size)
        DownloadManager.downloadAll(tasks, DownloadListener(
            onFileDone = { onProgress(++done, tasks.size) },
            onLog = onLog,
            onError = onError,
            onAllDone = onDone,
        ))
    }

    /**
     * The installed version JSON. A version that inherits from another gets the parent's libraries
     * and the keys it lacks.
     */
    fun resolveVersion(context: Context, id: String): JSONObject {
        // Only the JSON is checked here; a missing jar is caught by isInstalled, not by this
        // method.
        val file = versionJsonFile(context, id)
        if (!file.exists()) throw LaunchError("版本未安装: $id")
        val json = JSONObject(file.readText())
        val parentId = json.optString("inheritsFrom")
        if (parentId.isEmpty()) return json
        // Resolved recursively, so a chain of parents is merged from the top down before this
        // child is applied.
        val parent = resolveVersion(context, parentId)
        val libs = json.optJSONArray("libraries") ?: JSONArray()
        // The child's libraries come first and the parent's are appended after them.
        parent.optJSONArray("libraries")?.let { for (i in 0 until it.length()) libs.put(it.get(i)) }
        // Keys the child already has win; e.g. a child without assetIndex takes the parent's, but
        // keeps its own mainClass.
        for (key in parent.keys()) if (!json.has(key)) json.put(key, parent.get(key))
        // Written last because the key copy above puts the parent's bare library array into a
        // child that had none; this replaces it with the merged list.
        json.put("libraries", libs)
        return json
    }
}
