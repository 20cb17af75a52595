/*
 * Installs and selects Android builds of the Java runtime, keyed by the version strings "8", "17"
 * and "21". downloadJava drives the flow: it maps the device ABI to an architecture and builds an
 * ordered URL list, with a direct-server entry first when the architecture has one and then a
 * release path under each GitHub mirror. It tries those URLs in turn into a cache file, extracts
 * the tar archive into a per-version scratch directory and moves the runtime root it finds to
 * runtime/jre-<version>. It then marks binaries executable and verifies them through AutoConfig.
 * Installed state rests only on bin/java existing and being executable, and useJava and uninstall
 * keep Prefs.javaPath in step with that path.
 */
package com.prilelor.launcher.core

import android.content.Context
import android.os.Build
import com.prilelor.launcher.data.Prefs
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.apache.commons.compress.compressors.xz.XZCompressorInputStream

/**
 * Holds only constant tables; every method derives its paths from the Context passed in, so
 * nothing needs setting up before use.
 */
object JavaRuntimeManager {

    /**
     * This order is the order listVersions returns and installedVersions reports; the version
     * strings are the keys for every path and URL lookup below.
     */
    private val JAVA_VERSIONS = listOf(
        JavaVersion("21", "Java 21", "最新版本，支持 1.21+"),
        JavaVersion("17", "Java 17", "推荐版本，支持 1.17+"),
        JavaVersion("8", "Java 8", "旧版本，支持 1.16.5 及以下")
    )

    /** 香港服务器镜像（优先） */
    private const val HONGKONG_SERVER = "https://jre-mirror.example/java"

    /** GitHub 镜像列表（fallback） */
    private val GITHUB_MIRRORS = listOf(
        "https://mirror.ghproxy.com/https://github.com",
        "https://gh.api.99988866.xyz/https://github.com",
        "https://hub.fastgit.org",
        "https://gitclone.com/github.com",
        "https://github.com"
    )

    fun listVersions(): List<JavaVersion> = JAVA_VERSIONS

    /**
     * Only the first entry of Build.SUPPORTED_ABIS is examined; with no ABIs or an unrecognised
     * one, the result falls back to aarch64.
     */
    internal fun getArch(): String {
        val abi = Build.SUPPORTED_ABIS.firstOrNull() ?: "arm64-v8a"
        return when {
            abi.contains("arm64") || abi.contains("aarch64") -> "aarch64"
            abi.contains("armeabi") || abi.contains("armv7") -> "arm"
            // Order matters: "x86_64" also contains "x86", so it must be matched here before the
            // next branch, which turns a plain "x86" into i386.
            abi.contains("x86_64") || abi.contains("amd64") -> "x86_64"
            abi.contains("x86") -> "i386"
            else -> "aarch64"
        }
    }

    /**
     * Each version gets its own directory in app-private storage, e.g. version 17 →
     * filesDir/runtime/jre-17; the unpack scratch directory is a sibling of it.
     */
    internal fun getJreDir(context: Context, version: String): File =
        File(context.filesDir, "runtime/jre-$version")

    fun getJavaBin(context: Context, version: String): String =
        File(getJreDir(context, version), "bin/java").absolutePath

    /**
     * A directory that exists but has no executable bin/java counts as not installed.
     */
    fun isInstalled(context: Context, version: String): Boolean {
        val bin = File(getJavaBin(context, version))
        return bin.exists() && bin.canExecute()
    }

    fun installedVersions(context: Context): List<String> =
        JAVA_VERSIONS.map { it.version }.filter { isInstalled(context, it) }

    /**
     * Returns a release path relative to the host, not a full URL; buildUrls prepends each mirror.
     * Unknown versions, or i386, give null.
     */
    private fun getBaseDownloadUrl(version: String, arch: String): String? {
        return when (version) {
            "8" -> when (arch) {
                "aarch64" -> "PojavLauncherTeam/android-openjdk-build-multiarch/releases/download/jre8-40df388/jre8-arm64-20220811-release.tar.xz"
                "x86_64" -> "PojavLauncherTeam/android-openjdk-build-multiarch/releases/download/jre8-40df388/jre8-x86_64-20220811-release.tar.xz"
                "arm" -> "PojavLauncherTeam/android-openjdk-build-multiarch/releases/download/jre8-40df388/jre8-arm-20220811-release.tar.xz"
                else -> null
            }
            "17" -> when (arch) {
                "aarch64" -> "PojavLauncherTeam/android-openjdk-build-multiarch/releases/download/jre17-ec28559/jre17-arm64-20210825-release.tar.xz"
                "x86_64" -> "PojavLauncherTeam/android-openjdk-build-multiarch/releases/download/jre17-ec28559/jre17-x86_64-20210825-release.tar.xz"
                "arm" -> "PojavLauncherTeam/android-openjdk-build-multiarch/releases/download/jre17-ec28559/jre17-arm-20210914-release.tar.xz"
                else -> null
            }
            "21" -> when (arch) {
                "aarch64" -> "PojavLauncherTeam/android-openjdk-build-multiarch/releases/download/jre21-b0205d2/jre21-aarch64-20230902-release.tar.xz"
                "x86_64" -> "PojavLauncherTeam/android-openjdk-build-multiarch/releases/download/jre21-b0205d2/jre21-x86_64-20230902-release.tar.xz"
                "arm" -> "PojavLauncherTeam/android-openjdk-build-multiarch/releases/download/jre21-b0205d2/jre21-arm-20230902-release.tar.xz"
                else -> null
            }
            else -> null
        }
    }

    private fun buildUrls(basePath: String): List<String> =
        GITHUB_MIRRORS.map { mirror -> "$mirror/$basePath" }

    /**
     * The arch label differs from the GitHub one only for aarch64, which becomes arm64, e.g.
     * version 17 on aarch64 → jre17-arm64.tar.xz. An unmapped arch returns null from the whole
     * function through the else branch.
     */
    private fun getHongKongFileName(version: String, arch: String): String? {
        val archName = when (arch) {
            "aarch64" -> "arm64"
            "x86_64" -> "x86_64"
            "arm" -> "arm"
            else -> return null
        }
        return "jre$version-$archName.tar.xz"
    }

    /** 获取有序下载源列表：[香港服务器, GitHub镜像1, GitHub镜像2, ...] */
    internal fun getDownloadUrls(version: String, arch: String): List<String> {
        // For version 17 on aarch64 this yields six URLs: the direct-server file, then the path
        // under each of the five mirrors. An unknown version on a known arch yields only the
        // direct entry, and i386 yields an empty list.
        val urls = mutableListOf<String>()
        // 香港优先
        getHongKongFileName(version, arch)?.let { file ->
            urls.add("$HONGKONG_SERVER/$file")
        }
        // GitHub 镜像 fallback
        val basePath = getBaseDownloadUrl(version, arch) ?: return urls
        urls.addAll(buildUrls(basePath))
        return urls
    }

    /**
     * Runs wholly on the IO dispatcher, so listener callbacks arrive on that thread. Failures are
     * thrown as Exception with a message; a cancellation seen before a source is tried returns
     * without error and without onAllDone.
     */
    suspend fun downloadJava(
        context: Context,
        version: String,
        listener: DownloadListener? = null
    ): Unit = withContext(Dispatchers.IO) {
        val arch = getArch()
        val urls = getDownloadUrls(version, arch)
        if (urls.isEmpty()) throw Exception("不支持的架构: $arch")

        val jreDir = getJreDir(context, version)
        // Because this follows the URL check, an architecture with no sources throws even when a
        // runtime is already present.
        if (isInstalled(context, version)) {
            listener?.onLog?.invoke("Java $version 已安装")
            listener?.onAllDone?.invoke()
            return@withContext
        }

        val dlDir = File(context.cacheDir, "java_downloads").also { it.mkdirs() }
        // The format is decided from the first URL alone and applied to whichever source succeeds;
        // every URL these tables build ends in .tar.xz.
        val isXz = urls.first().endsWith(".xz")
        val tarFile = File(dlDir, "jre-$version.${if (isXz) "tar.xz" else "tar.gz"}")
        // Removing a leftover file means tarFile.exists() after the loop reflects only this run's
        // download.
        if (tarFile.exists()) tarFile.delete()

        listener?.onLog?.invoke("正在下载 Java $version ($arch) ...")
        listener?.onLog?.invoke("可用镜像源: ${urls.size} 个")

        // 尝试每个 URL，失败自动切换下一个
        var lastError: String? = null
        // The first success breaks out. A failing source has its partial file deleted, so the next
        // attempt starts clean and the existence check after the loop stays accurate.
        for ((index, url) in urls.withIndex()) {
            if (listener?.cancelled == true) return@withContext
            try {
                listener?.onLog?.invoke("尝试源 ${index + 1}/${urls.size}: $url")
                val task = DownloadTask(url, tarFile)
                DownloadManager.download(task, listener)
                break // 下载成功
            } catch (e: Exception) {
                lastError = e.message
                listener?.onLog?.invoke("源 ${index + 1} 失败: $lastError")
                if (index < urls.size - 1) {
                    listener?.onLog?.invoke("正在切换到下一个镜像源...")
                }
                tarFile.delete()
            }
        }

        // Reaching here with no file means every source threw; only the last error message is
        // reported.
        if (!tarFile.exists()) {
            throw Exception("所有镜像源下载失败: $lastError")
        }

        listener?.onLog?.invoke("正在解压 Java $version ...")
        // 解压到本版本自己的目录，免得把之前装好的运行时当成这次解压出来的
        val unpackDir = File(jreDir.parentFile ?: throw Exception("无法获取父目录"), "unpack-$version")
        // Cleared first so that findJdkRoot cannot pick up files from an earlier failed unpack.
        unpackDir.deleteRecursively()
        try {
            if (isXz) {
                extractTarXz(tarFile, unpackDir, listener)
            } else {
                extractTarGz(tarFile, unpackDir, listener)
            }
        } catch (e: Exception) {
            jreDir.deleteRecursively()
            unpackDir.deleteRecursively()
            throw Exception("解压失败: ${e.message}")
        }

        // If no root is found, for example when an archive keeps bin/java at its top level instead
        // of under a jdk-, jre- or java-prefixed folder, nothing is moved and the bin/java check
        // below throws.
        val extractedDir = findJdkRoot(unpackDir)
        if (extractedDir != null && extractedDir != jreDir) {
            extractedDir.renameTo(jreDir)
        }
        unpackDir.deleteRecursively()

        // This checks the final location, so whatever the move step left behind is judged by
        // jreDir alone.
        val javaBin = File(getJavaBin(context, version))
        if (!javaBin.exists()) {
            jreDir.deleteRecursively()
            tarFile.delete()
            throw Exception("Java 二进制文件未找到")
        }

        // The extractors do not apply archive file modes, so execute bits are set here, before the
        // verification step.
        makeExecutableRecursive(jreDir)
        tarFile.delete()

        if (!AutoConfig.verifyJava(javaBin.absolutePath)) {
            jreDir.deleteRecursively()
            throw Exception("Java 验证失败，可能不兼容此设备")
        }

        listener?.onLog?.invoke("Java $version 安装完成")
        listener?.onAllDone?.invoke()
    }

    /**
     * Depth-first search for the first directory whose name starts with jdk, jre or java and that
     * holds bin/java; a directory with a matching name but no bin/java is still searched. The pick
     * follows listFiles order, which is unspecified. Returns null for an unreadable or empty
     * parent.
     */
    internal fun findJdkRoot(parent: File): File? {
        parent.listFiles()?.filter { it.isDirectory }?.forEach { dir ->
            if (dir.name.startsWith("jdk") || dir.name.startsWith("jre") ||
                dir.name.startsWith("java")) {
                val binJava = File(dir, "bin/java")
                if (binJava.exists()) return dir
            }
            val sub = findJdkRoot(dir)
            if (sub != null) return sub
        }
        return null
    }

    /**
     * Grants execute to all users (ownerOnly false) for shared libraries, the listed tool names
     * and any file directly inside a folder named bin, e.g. lib/server/libjvm.so and bin/javac.
     * Failures are ignored per file.
     */
    internal fun makeExecutableRecursive(dir: File) {
        dir.walkTopDown().forEach { file ->
            if (file.isFile && file.canRead()) {
                val isExec = file.name.endsWith(".so") ||
                    file.name in listOf("java", "keytool", "jlink", "jcmd", "jdb", "jdeps", "jmod")
                val isInBin = file.parentFile?.name == "bin"
                if (isExec || isInBin) {
                    try { file.setExecutable(true, false) } catch (_: Exception) {}
                }
            }
        }
    }

    internal fun extractTarGz(tarFile: File, destDir: File, listener: DownloadListener? = null) {
        destDir.mkdirs()
        // The trailing separator makes the prefix test reject a sibling such as unpack-17x, which
        // merely shares its leading characters with unpack-17.
        val destPrefix = destDir.canonicalPath + File.separator
        val fis = FileInputStream(tarFile)
        val gzis = GZIPInputStream(fis)
        val tais = TarArchiveInputStream(gzis)
        var entry = tais.nextEntry
        var count = 0
        while (entry != null) {
            val targetFile = File(destDir, entry.name)
            // 跳过会写到目标目录之外的条目
            if (!targetFile.canonicalPath.startsWith(destPrefix)) {
                entry = tais.nextEntry
                continue
            }
            if (entry.isDirectory) {
                targetFile.mkdirs()
            } else {
                targetFile.parentFile?.mkdirs()
                // copyTo reads the tar stream only up to the end of the current entry, so each
                // file gets exactly its own bytes.
                FileOutputStream(targetFile).use { out -> tais.copyTo(out) }
            }
            // Skipped entries are not counted, so a progress line appears after every 200
            // extracted directories or files.
            count++
            if (count % 200 == 0) listener?.onLog?.invoke("已解压 $count 个文件...")
            entry = tais.nextEntry
        }
        tais.close(); gzis.close(); fis.close()
    }

    internal fun extractTarXz(tarFile: File, destDir: File, listener: DownloadListener? = null) {
        destDir.mkdirs()
        // Same procedure as extractTarGz, with the Commons Compress XZ decompressor in place of
        // GZIP; any change to entry handling belongs in both.
        val destPrefix = destDir.canonicalPath + File.separator
        val fis = FileInputStream(tarFile)
        val xzis = XZCompressorInputStream(fis)
        val tais = TarArchiveInputStream(xzis)
        var entry = tais.nextEntry
        var count = 0
        while (entry != null) {
            val targetFile = File(destDir, entry.name)
            // 跳过会写到目标目录之外的条目
            if (!targetFile.canonicalPath.startsWith(destPrefix)) {
                entry = tais.nextEntry
                continue
            }
            if (entry.isDirectory) {
                targetFile.mkdirs()
            } else {
                targetFile.parentFile?.mkdirs()
                FileOutputStream(targetFile).use { out -> tais.copyTo(out) }
            }
            count++
            if (count % 200 == 0) listener?.onLog?.invoke("已解压 $count 个文件...")
            entry = tais.nextEntry
        }
        tais.close(); xzis.close(); fis.close()
    }

    fun uninstall(context: Context, version: String) {
        val dir = getJreDir(context, version)
        if (dir.exists()) dir.deleteRecursively()
        // The selected runtime is cleared only when it points at this version's binary; a path
        // chosen for another version is left alone.
        if (Prefs.javaPath == getJavaBin(context, version)) {
            Prefs.javaPath = ""
        }
    }

    fun useJava(context: Context, version: String): Boolean {
        // Prefs.javaPath is set only to a binary that exists and is executable at call time.
        if (!isInstalled(context, version)) return false
        Prefs.javaPath = getJavaBin(context, version)
        return true
    }

    fun getArchDisplayName(): String {
        // The else branch returns the raw value; every value getArch returns matches one of the
        // four labels.
        return when (getArch()) {
            "aarch64" -> "ARM64 (aarch64)"
            "x86_64" -> "x86_64 (amd64)"
            "arm" -> "ARM32 (armv7)"
            "i386" -> "x86 (i386)"
            else -> getArch()
        }
    }
}
