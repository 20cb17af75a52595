/*
 * Fills in launcher settings stored in Prefs at startup: the Java path, the memory limits, the
 * current account and the download source. Each step in run reads Prefs first and writes only when
 * the stored value is blank, fails verification or equals the default it tests for, so values the
 * user has chosen stay as they are. Java detection builds an ordered list of candidate paths,
 * keeps the ones that exist as files and returns the first that verifyJava accepts, so list order
 * sets priority. The remaining helpers read device memory and Java details for display.
 */
package com.prilelor.launcher.core

import android.app.ActivityManager
import android.content.Context
import com.prilelor.launcher.data.AccountManager
import com.prilelor.launcher.data.Prefs
import java.io.File

/**
 * 自动配置工具
 * - 启动时自动检测 Java 8/17/21（多路径扫描）
 * - 自动设置内存（根据设备总内存推荐）
 * - 自动检测已登录账号
 * - 首次启动自动配置下载源
 */
object AutoConfig {

    /**
     * The four steps do not depend on each other, and calling run again changes only values that
     * are still blank, invalid or at the tested defaults.
     */
    fun run(context: Context) {
        // 1. 自动检测 Java（如果尚未配置或配置无效）
        if (Prefs.javaPath.isBlank()) {
            // If detection finds nothing, javaPath stays blank and the next run tries again.
            val detected = detectJava()
            if (detected != null) {
                Prefs.javaPath = detected
            }
        } else {
            // 验证已保存的路径是否有效
            if (!verifyJava(Prefs.javaPath)) {
                // A saved path that fails verification is replaced only when detection succeeds;
                // otherwise the invalid path is kept.
                val detected = detectJava()
                if (detected != null) {
                    Prefs.javaPath = detected
                }
            }
        }

        // 2. 自动设置内存
        if (Prefs.maxMemory == 2048) { // 仅当使用默认值时调整
            // getTotalMemoryMb returns 0 when memory cannot be read, and the memory step is then
            // skipped. For example, 8192 MB of device memory sets maxMemory to 4096.
            val totalMem = getTotalMemoryMb(context)
            if (totalMem > 0) {
                val recommended = getRecommendedMemory(totalMem)
                Prefs.maxMemory = recommended
                // The minimum, while at its default, becomes half the maximum but never below 512:
                // 1024 gives 512, 3072 gives 1536.
                if (Prefs.minMemory == 1024) Prefs.minMemory = (recommended / 2).coerceAtLeast(512)
            }
        }

        // 3. 自动检测账号（如果尚未登录）
        if (Prefs.currentAccount.isBlank()) {
            // Uses whichever account listAll returns first.
            val accounts = AccountManager.listAll(context)
            if (accounts.isNotEmpty()) {
                Prefs.currentAccount = accounts[0].username
            } else {
                // 没有账号时自动创建默认离线账号
                val defaultName = "NebulaPlayer"
                // The name stored is the username on the account returned, not the literal passed
                // in.
                val acc = AccountManager.addOffline(context, defaultName)
                Prefs.currentAccount = acc.username
            }
        }

        // 4. 自动配置下载源（未设置时使用 bmcl）
        if (Prefs.downloadSource.isBlank()) {
            // Applied only while the setting is blank, so a source chosen by the user is never
            // replaced.
            Prefs.downloadSource = "bmcl"
        }
    }

    /**
     * 自动检测 Java 路径，多路径扫描
     * 优先 Java 21 > Java 17 > Java 11 > Java 8
     */
    fun detectJava(): String? {
        // The first candidate that exists and verifies wins, so paths are added from most to least
        // preferred.
        val candidates = mutableListOf<String>()

        // Termux / proot 环境
        val jdkVersions = listOf("21", "17", "11", "8", "1.8.0", "latest", "default")
        // Tags run from 21 down, so each version-specific layout for a newer tag comes before any
        // older one. The plain usr/bin/java path is added on the first pass, so it comes before
        // all of them.
        for (t in jdkVersions) {
            candidates.add("/data/data/com.termux/files/usr/bin/java")
            candidates.add("/data/data/com.termux/files/usr/lib/jvm/java-$t-openjdk/bin/java")
            candidates.add("/data/data/com.termux/files/usr/lib/jvm/jdk$t/bin/java")
            candidates.add("/data/data/com.termux/files/usr/lib/jvm/jre-$t/bin/java")
            candidates.add("/data/data/com.termux/files/usr/lib/jvm/java-$t/bin/java")
        }
        candidates.add("/data/data/com.termux/files/usr/lib/jvm/current/bin/java")

        // PojavLauncher / 其他 Minecraft 启动器内置分发的 JRE
        candidates.add("/storage/emulated/0/games/PojavLauncher/.minecraft/runtime/java-17/bin/java")
        candidates.add("/storage/emulated/0/games/PojavLauncher/runtime/java-17/bin/java")
        candidates.add("/storage/emulated/0/games/PojavLauncher/runtime/java-21/bin/java")
        candidates.add("/storage/emulated/0/games/PojavLauncher/runtime/java-8/bin/java")
        candidates.add("/storage/emulated/0/Android/data/net.kdt.pojavlaunch/files/runtime/java-17/bin/java")
        candidates.add("/storage/emulated/0/Android/data/net.kdt.pojavlaunch/files/runtime/java-21/bin/java")
        candidates.add("/storage/emulated/0/Android/data/net.kdt.pojavlaunch/files/runtime/jre-17/bin/java")
        candidates.add("/data/data/net.kdt.pojavlaunch/files/runtime/java-17/bin/java")
        candidates.add("/data/data/net.kdt.pojavlaunch/files/runtime/java-21/bin/java")

        // HMCL / MinecraftLauncher / MCLauncher 内置 JRE
        candidates.add("/storage/emulated/0/HMCL/runtime/java-17/bin/java")
        candidates.add("/storage/emulated/0/MinecraftLauncher/runtime/java-17/bin/java")
        candidates.add("/storage/emulated/0/MCLauncher/runtime/java/bin/java")

        // sdcard 上的独立 JRE
        candidates.add("/sdcard/java/bin/java")
        candidates.add("/sdcard/jdk/bin/java")
        candidates.add("/sdcard/jre/bin/java")
        candidates.add("/storage/emulated/0/java/bin/java")
        candidates.add("/storage/emulated/0/jdk/bin/java")
        candidates.add("/storage/emulated/0/jre/bin/java")

        // 系统路径
        candidates.add("/system/bin/java")
        candidates.add("/system/xbin/java")
        candidates.add("/vendor/bin/java")

        // PATH 中的 Java
        val pathJava = System.getenv("PATH")?.split(":")?.map { "$it/java" }
        // PATH entries are added last and get the lowest priority; a missing PATH adds nothing.
        if (pathJava != null) candidates.addAll(pathJava)

        // 检查每个候选路径
        val existing = candidates.mapNotNull { path ->
            try {
                val f = File(path)
                if (f.exists() && f.isFile) f.absolutePath else null
            } catch (_: Exception) { null }
        }

        // 逐个验证 Java 可用性
        for (path in existing) {
            // verifyJava also requires execute permission, so an existing but non-executable file
            // is passed over.
            if (verifyJava(path)) return path
        }

        return null
    }

    /**
     * 验证 Java 路径是否可用（存在且可执行）
     */
    fun verifyJava(javaPath: String): Boolean {
        // Any exception while checking counts as unusable.
        return try {
            val f = File(javaPath)
            f.exists() && f.isFile && f.canExecute()
        } catch (_: Exception) { false }
    }

    /**
     * 获取 Java 版本字符串（用于 UI 显示）
     */
    fun getJavaVersion(javaPath: String): String? {
        return try {
            // java -version writes to stderr, so merging the streams lets inputStream capture it.
            // The output is read in full before waitFor so the process cannot stall on a full
            // pipe.
            val proc = ProcessBuilder(javaPath, "-version")
                .redirectErrorStream(true)
                .start()
            val output = proc.inputStream.bufferedReader().readText()
            proc.waitFor()
            // Takes the first double-quoted text, e.g. openjdk version "17.0.2" gives 17.0.2; it
            // returns null if there are no quotes or the launch fails.
            Regex("\"(.*?)\"").find(output)?.groupValues?.get(1)
        } catch (_: Exception) { null }
    }

    /**
     * 获取设备总内存（MB）
     */
    fun getTotalMemoryMb(context: Context): Int {
        return try {
            // If the service is unavailable, memInfo.totalMem stays 0 and the result is 0.
            // Otherwise bytes are divided by 1048576, so 8 GiB gives 8192.
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            val memInfo = ActivityManager.MemoryInfo()
            am?.getMemoryInfo(memInfo)
            (memInfo.totalMem / (1024 * 1024)).toInt()
        } catch (_: Exception) { 0 }
    }

    /**
     * 根据总内存计算推荐的 Minecraft 内存分配
     */
    fun getRecommendedMemory(totalMemMb: Int): Int {
        // Thresholds are tested from highest to lowest. For example, 5000 MB fails 8192 and 6144,
        // matches 4096 and yields 2048.
        return when {
            totalMemMb >= 8192 -> 4096  // >= 8GB: 4GB
            totalMemMb >= 6144 -> 3072  // >= 6GB: 3GB
            totalMemMb >= 4096 -> 2048  // >= 4GB: 2GB
            totalMemMb >= 3072 -> 1536  // >= 3GB: 1.5GB
            else               -> 1024  // < 3GB: 1GB
        }
    }

    /**
     * 获取设备信息摘要（用于 UI 显示）
     */
    fun getDeviceInfo(context: Context): Map<String, String> {
        // totalMemoryMb shows "0" when memory cannot be read, and javaPath falls back to a
        // placeholder while none is saved.
        return mapOf(
            "model" to android.os.Build.MODEL,
            "androidVersion" to android.os.Build.VERSION.RELEASE,
            "sdk" to android.os.Build.VERSION.SDK_INT.toString(),
            "totalMemoryMb" to getTotalMemoryMb(context).toString(),
            "abi" to android.os.Build.SUPPORTED_ABIS.joinToString(", "),
            "javaPath" to Prefs.javaPath.ifBlank { "未检测到" },
            "maxMemoryMb" to Prefs.maxMemory.toString()
        )
    }
}
