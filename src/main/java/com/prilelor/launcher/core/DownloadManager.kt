/*
 * Downloads files over HTTP with SHA-1 verification, retries and an optional fallback URL, and
 * reports progress through an optional listener. download skips a destination whose hash already
 * matches. Otherwise it tries the primary URL and then the fallback, three attempts each,
 * streaming into a ".part" file that is renamed over the destination. downloadAll runs tasks one
 * after another on the IO dispatcher and stops at the first failure or cancel. It reports the
 * outcome once, through onError or onAllDone. One OkHttp client with long read and write timeouts
 * serves downloads and getString alike.
 */
package com.prilelor.launcher.core

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object DownloadManager {

    val client = OkHttpClient.Builder()
        .connectTimeout(60, TimeUnit.SECONDS)
        .readTimeout(300, TimeUnit.SECONDS)
        .writeTimeout(300, TimeUnit.SECONDS)
        .build()

    private fun sha1(file: File): String {
        val md = MessageDigest.getInstance("SHA-1")
        file.inputStream().use { input ->
            val buf = ByteArray(65536)
            var n: Int
            while (input.read(buf).also { n = it } != -1) md.update(buf, 0, n)
        }
        // Each byte becomes two lowercase hex digits, so a negative byte such as -1 gives "ff" and
        // the digest is a 40-character string.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    fun checkSha1(file: File, expected: String?): Boolean {
        // A null or empty expected hash counts as a match, so a task without a hash is accepted as
        // soon as its file exists.
        if (expected.isNullOrEmpty()) return true
        if (!file.exists()) return false
        return sha1(file).equals(expected, ignoreCase = true)
    }

    /**
     * Sizes use binary units, for example 1,572,864 bytes gives "1.5 MB" and 1023 gives "1023 B".
     */
    fun formatSize(bytes: Long): String = when {
        bytes >= 1_048_576L -> "%.1f MB".format(bytes / 1_048_576.0)
        bytes >= 1024L      -> "%.1f KB".format(bytes / 1024.0)
        else                -> "$bytes B"
    }

    suspend fun download(task: DownloadTask, listener: DownloadListener? = null) =
        withContext(Dispatchers.IO) {
            // Skip if already valid
            if (task.dest.exists() && checkSha1(task.dest, task.sha1)) {
                listener?.onFileDone?.invoke(task.dest.name)
                return@withContext
            }

            task.dest.parentFile?.mkdirs()

            val urls = buildList {
                add(task.url)
                if (task.fallbackUrl != null) add(task.fallbackUrl)
            }

            var lastErr: String? = null
            for (url in urls) {
                // A non-success status leaves only this lambda, so the next attempt starts at
                // once. An exception goes through the catch below and waits two seconds first.
                repeat(3) { attempt ->
                    if (listener?.cancelled == true) return@withContext
                    try {
                        listener?.onLog?.invoke("连接中: $url")
                        val req = Request.Builder()
                            .url(url)
                            .header("User-Agent", "NebulaLauncher/1.0 (Android)")
                            .build()

                        client.newCall(req).execute().use { resp ->
                            if (!resp.isSuccessful) {
                                lastErr = "HTTP ${resp.code} @ $url"
                                listener?.onLog?.invoke("HTTP错误: $lastErr")
                                return@repeat
                            }

                            // contentLength is -1 when the server sends no length, and then the
                            // task's declared size is used as the progress total.
                            val total = resp.body?.contentLength()?.takeIf { it >= 0 } ?: task.size
                            listener?.onLog?.invoke("开始下载: ${task.dest.name} (${formatSize(total)})")

                            // Data goes to a sibling ".part" file, so the destination is replaced
                            // only after the stream has been read to its end.
                            val tmp = File(task.dest.parent, task.dest.name + ".part")
                            resp.body?.byteStream()?.use { input ->
                                tmp.outputStream().use { out ->
                                    val buf = ByteArray(65536)
                                    var done = 0L; var n: Int
                                    while (input.read(buf).also { n = it } != -1) {
                                        // Cancelling mid-stream deletes the partial file and
                                        // returns without throwing, which is why downloadAll
                                        // checks cancelled again after its loop.
                                        if (listener?.cancelled == true) { out.flush(); tmp.delete(); return@withContext }
                                        out.write(buf, 0, n)
                                        done += n
                                        listener?.onProgress?.invoke(done, total, task.dest.name)
                                    }
                                    out.flush()
                                }
                            }

                            if (tmp.exists() && tmp.length() > 0) tmp.renameTo(task.dest)

                            // On a mismatch the file is deleted and return@use leaves the response
                            // block normally, so the next attempt starts without the catch's
                            // pause.
                            if (task.sha1 != null && !checkSha1(task.dest, task.sha1)) {
                                task.dest.delete()
                                lastErr = "SHA1 mismatch: ${task.dest.name}"
                                listener?.onLog?.invoke("校验失败: $lastErr")
                                return@use
                            }

                            listener?.onFileDone?.invoke(task.dest.name)
                            return@withContext
                        }
                    } catch (e: Exception) {
                        lastErr = e.message ?: e::class.java.name
                        listener?.onLog?.invoke("重试 ${attempt + 1}/3: $lastErr")
                        Thread.sleep(2000)
                    }
                }
            }
            // This is reached only when every attempt on every URL failed, and lastErr holds the
            // most recent reason.
            throw Exception("Download failed: ${task.dest.name}: $lastErr")
        }

    suspend fun downloadAll(
        tasks: List<DownloadTask>,
        listener: DownloadListener? = null
    ) = withContext(Dispatchers.IO) {
        val total = tasks.size
        var error: Exception? = null
        // Tasks run strictly in order, and the first exception stops the loop, so later tasks are
        // never started.
        for ((i, task) in tasks.withIndex()) {
            if (listener?.cancelled == true) {
                listener.onError?.invoke("Cancelled")
                return@withContext
            }
            listener?.onLog?.invoke("[${i+1}/$total] ${task.dest.name}")
            try {
                download(task, listener)
            } catch (e: Exception) {
                error = e
                break
            }
        }
        if (error != null) {
            listener?.onError?.invoke(error.message ?: "Download error")
        } else if (listener?.cancelled == true) {
            // A cancel during the last task ends its download early, so it is no success.
            listener.onError?.invoke("Cancelled")
        } else {
            listener?.onAllDone?.invoke()
        }
    }

    /**
     * Returns the body text, or null on a non-success status or any exception.
     */
    fun getString(url: String): String? = try {
        val req = Request.Builder().url(url).header("User-Agent", "NebulaLauncher/1.0").build()
        client.newCall(req).execute().use { if (it.isSuccessful) it.body?.string() else null }
    } catch (e: Exception) { null }
}
