/*
 * Builds and starts a Java process for a game version from the version JSON that VersionManager
 * resolves. launch checks the Java path, extracts native libraries, builds the class path, and
 * fills a token map that turns "${...}" placeholders in the JVM and game arguments into real
 * values. rulesApply filters both libraries and arguments, always against the fixed OS "linux".
 * The last started process and a running flag are shared in this object, so each launch replaces
 * them. A daemon thread forwards the process output and clears the flag when the process ends.
 */
package com.prilelor.launcher.core

import android.content.Context
import com.prilelor.launcher.data.Account
import com.prilelor.launcher.data.Prefs
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.Collections
import java.util.zip.ZipFile

object GameLauncher {

    /**
     * Holds the process from the most recent launch; getProcess and the output thread read it, and
     * a new launch overwrites it.
     */
    private var process: Process? = null
    /**
     * Set to true right after the process starts; the output thread sets it to false once waitFor
     * returns or fails.
     */
    private var isRunning = false

    fun getProcess(): Process? = process
    fun isRunning() = isRunning

    // ── OS 检测 ──────────────────────────────────────────────
    internal fun currentOS(): String = "linux"

    /**
     * Rules run in order and a later matching rule overrides an earlier one. A null or empty list
     * allows the entry. No feature is ever set, so an "allow" rule that needs "features" does not
     * match and forces a disallow, as does an "allow" rule for another OS.
     */
    internal fun rulesApply(rules: JSONArray?): Boolean {
        if (rules == null || rules.length() == 0) return true
        var allowed = true
        for (i in 0 until rules.length()) {
            val r = rules.getJSONObject(i)
            val osInfo = r.optJSONObject("os")
            if (osInfo != null) {
                val name = osInfo.optString("name")
                // Example: [{allow}, {allow, os "windows"}] gives true after the first rule, then
                // false after the second, because an "allow" for another OS turns the result off.
                if (name.isNotEmpty() && name != currentOS()) {
                    if (r.optString("action") == "allow") allowed = false
                    continue
                }
            }
            // Rules without "features" take their action as the result; any other action string
            // leaves the result as it was.
            if (!r.has("features")) {
                if (r.optString("action") == "allow") allowed = true
                else if (r.optString("action") == "disallow") allowed = false
            } else if (r.optString("action") == "allow") allowed = false
        }
        return allowed
    }

    // ── Natives 解压 ─────────────────────────────────────────
    private fun extractNatives(context: Context, versionJson: JSONObject, versionId: String): File {
        // The directory is wiped and made again on every launch, so files from an earlier run
        // never remain.
        val nativeDir = File(VersionManager.nativesDir(context), versionId)
        if (nativeDir.exists()) nativeDir.deleteRecursively()
        nativeDir.mkdirs()

        val cur = currentOS()
        val libs = versionJson.optJSONArray("libraries") ?: return nativeDir

        for (i in 0 until libs.length()) {
            val lib = libs.getJSONObject(i)
            if (!rulesApply(lib.optJSONArray("rules"))) continue

            val natives = lib.optJSONObject("natives")
            // A library needs both a "classifiers" map and a "natives" key for this OS; libraries
            // without them are handled only by buildClasspath.
            val classifiers = lib.optJSONObject("downloads")?.optJSONObject("classifiers") ?: continue
            if (natives == null || !natives.has(cur)) continue

            // Example: the value "natives-linux-${arch}" selects the classifier key
            // "natives-linux-64".
            val nativeKey = natives.getString(cur).replace("\${arch}", "64")
            val nativeInfo = classifiers.optJSONObject(nativeKey) ?: continue
            val path = nativeInfo.optString("path")
            val jarFile = File(VersionManager.librariesDir(context), path)
            // Jars that are not on disk are skipped without an error; this method never downloads
            // anything.
            if (!jarFile.exists()) continue

            try {
                ZipFile(jarFile).use { zf ->
                    for (entry in Collections.list(zf.entries())) {
                        if (entry.isDirectory) continue
                        if (entry.name.startsWith("META-INF/")) continue
                        if (!entry.name.endsWith(".so") && !entry.name.endsWith(".dll") && !entry.name.endsWith(".dylib")) continue
                        // A failing entry is skipped, the rest of the jar is still extracted
                        try {
                            // Only the file name is kept, so entries in subfolders land flat in
                            // nativeDir, and a later entry with the same name overwrites an
                            // earlier one.
                            val outFile = File(nativeDir, File(entry.name).name)
                            zf.getInputStream(entry).use { input ->
                                FileOutputStream(outFile).use { out -> input.copyTo(out) }
                            }
                        } catch (e: Exception) { /* skip */ }
                    }
                }
            } catch (e: Exception) { /* skip */ }
        }
        return nativeDir
    }

    // ── classpath 构建 ────────────────────────────────────────
    private fun buildClasspath(context: Context, versionJson: JSONObject, versionId: String): String {
        val parts = mutableListOf<String>()

        val clientJar = VersionManager.versionJarFile(context, versionId)
        // The client jar is added first, so it comes before every library on the class path.
        if (clientJar.exists()) parts.add(clientJar.absolutePath)

        val cur = currentOS()
        val libs = versionJson.optJSONArray("libraries") ?: return parts.joinToString(":")

        for (i in 0 until libs.length()) {
            val lib = libs.getJSONObject(i)
            if (!rulesApply(lib.optJSONArray("rules"))) continue

            // An explicit "artifact" path wins; only without one is the path built from the
            // library name.
            val artifact = lib.optJSONObject("downloads")?.optJSONObject("artifact")
            if (artifact != null) {
                val path = artifact.getString("path")
                val f = File(VersionManager.librariesDir(context), path)
                if (f.exists()) parts.add(f.absolutePath)
            } else {
                // convention-based name → path
                val natives = lib.optJSONObject("natives")
                // Libraries that have natives for this OS are left to extractNatives and are not
                // put on the class path.
                if (natives != null && natives.has(cur)) continue
                if (!lib.has("name")) continue
                val name = lib.getString("name")
                // name format: group:artifact:version
                val group = name.split(":")[0].replace(".", "/")
                val ar    = name.split(":")[1]
                val ver   = name.split(":")[2]
                // Example: "a.b:c:1.0" gives "a/b/c/1.0/c-1.0.jar" under the libraries directory.
                val path  = "$group/$ar/$ver/$ar-$ver.jar"
                val f = File(VersionManager.librariesDir(context), path)
                if (f.exists()) parts.add(f.absolutePath)
            }
        }
        // Entries are joined with ":", the same separator launch puts in "classpath_separator".
        return parts.joinToString(":")
    }

    // ── JVM 参数解析 ─────────────────────────────────────────
    private fun evalArgRules(arg: Any): List<String> {
        // Plain strings pass through as they are; objects count only when their rules apply; any
        // other type gives no argument.
        if (arg is String) return listOf(arg)
        if (arg is JSONObject) {
            val rules = arg.optJSONArray("rules")
            if (rules != null && !rulesApply(rules)) return emptyList()
            val v = arg.opt("value")
            if (v is String) return listOf(v)
            if (v is JSONArray) {
                // A "value" array becomes several arguments, kept in order.
                return (0 until v.length()).map { v.getString(it) }
            }
        }
        return emptyList()
    }

    private fun replaceTokens(s: String, ctx: Map<String, String>): String {
        var result = s
        // Each key k replaces every literal "${k}"; placeholders with no key stay as written.
        // Example: "${auth_player_name}" with the value "p1" becomes "p1".
        for ((k, v) in ctx) { result = result.replace("\${$k}", v) }
        return result
    }

    private fun buildJvmArgs(context: Context, versionJson: JSONObject, ctx: Map<String, String>): List<String> {
        val args = mutableListOf<String>()
        // Memory
        args += "-Xms${Prefs.minMemory}m"
        args += "-Xmx${Prefs.maxMemory}m"

        // Versions with only "minecraftArguments" name no JVM arguments: natives and class path are
        // then given as the newer versions give them.
        val jvmArgs = versionJson.optJSONObject("arguments")?.optJSONArray("jvm")
            ?: JSONArray(listOf("-Djava.library.path=\${natives_directory}", "-cp", "\${classpath}"))
        for (i in 0 until jvmArgs.length()) {
            args += evalArgRules(jvmArgs.get(i))
        }

        // Extra Java args from prefs
        val custom = Prefs.javaArgs
        // Custom arguments are split on runs of whitespace, empty pieces are dropped, and they
        // come after the version's own JVM arguments.
        if (custom.isNotBlank()) args += custom.split(Regex("\\s+")).filter { it.isNotEmpty() }

        // Logging
        val logging = versionJson.optJSONObject("logging")?.optJSONObject("client")
        val logArg  = logging?.optString("argument")
        // The logging argument is added only when there is both an argument template and a file
        // id; its "${path}" points to assets/log_configs/<id>.
        if (logging != null && logArg != null && logArg.isNotEmpty()) {
            val logFile = logging.optJSONObject("file")?.optString("id") ?: ""
            if (logFile.isNotEmpty()) {
                val logConfigPath = File(File(VersionManager.assetsDir(context), "log_configs"), logFile).absolutePath
                args += logArg.replace("\${path}", logConfigPath)
            }
        }

        // Tokens are replaced last, so placeholders in custom and logging arguments are filled in
        // too.
        return args.map { replaceTokens(it, ctx) }
    }

    private fun buildGameArgs(versionJson: JSONObject, ctx: Map<String, String>): List<String> {
        val args = mutableListOf<String>()
        // The "arguments.game" array is used first; the older single string is split on single
        // spaces.
        val gameArgs = versionJson.optJSONObject("arguments")?.optJSONArray("game")
        if (gameArgs != null) {
            for (i in 0 until gameArgs.length()) {
                args += evalArgRules(gameArgs.get(i))
            }
        } else if (versionJson.has("minecraftArguments")) {
            args += versionJson.getString("minecraftArguments").split(" ")
        }
        return args.map { replaceTokens(it, ctx) }
    }

    // ── 主启动方法 ───────────────────────────────────────────
    fun launch(
        context: Context,
        versionId: String,
        account: Account,
        onLog: ((String) -> Unit)? = null,
        onExit: ((Int) -> Unit)? = null,
    ): Process {
        val javaPath = Prefs.javaPath
        // The Java path is checked before any file work, so a bad setting fails before the natives
        // directory is touched.
        if (javaPath.isBlank()) throw LaunchError("未设置 Java 路径")
        val javaFile = File(javaPath)
        if (!javaFile.exists()) throw LaunchError("Java 路径不存在: $javaPath")

        val versionJson  = VersionManager.resolveVersion(context, versionId)
        val mainClass    = versionJson.optString("mainClass").takeIf { it.isNotEmpty() }
            ?: throw LaunchError("无法获取主类")

        // Natives must be extracted before ctx is built, because ctx takes the natives directory
        // path.
        val nativeDir    = extractNatives(context, versionJson, versionId)
        val classpath    = buildClasspath(context, versionJson, versionId)
        // An empty class path means that neither the client jar nor any library file was found.
        if (classpath.isEmpty()) throw LaunchError("classpath 为空，请确认库文件已下载完整")

        val assetsIndex  = versionJson.optJSONObject("assetIndex")?.optString("id")
                           ?: versionJson.optString("assets", "1.16")

        // Keys are placeholder names without "${}"; "classpath" and "class_path" both map to the
        // same joined string.
        val ctx = mapOf(
            "auth_player_name"      to account.username,
            "version_name"          to versionId,
            "game_directory"        to VersionManager.minecraftDir(context).absolutePath,
            "assets_root"           to VersionManager.assetsDir(context).absolutePath,
            "assets_index_name"     to assetsIndex,
            "auth_uuid"             to account.uuid,
            "auth_access_token"     to account.accessToken,
            "auth_session"          to "token:${account.accessToken}:${account.uuid}",
            "user_properties"       to "{}",
            "user_type"             to "legacy",
            "version_type"          to versionJson.optString("type", "release"),
            "natives_directory"     to nativeDir.absolutePath,
            "launcher_name"         to "NebulaLauncher",
            "launcher_version"      to "1.0.0",
            "classpath"             to classpath,
            "classpath_separator"   to ":",
            "library_directory"     to VersionManager.librariesDir(context).absolutePath,
            "class_path"            to classpath,
        )

        val jvmArgs  = buildJvmArgs(context, versionJson, ctx)
        val gameArgs = buildGameArgs(versionJson, ctx)

        // The command order is java, JVM arguments, main class, then game arguments.
        val cmd = mutableListOf<String>()
        cmd += javaPath
        cmd += jvmArgs
        cmd += mainClass
        cmd += gameArgs

        onLog?.invoke("启动 Minecraft ...")

        val pb = ProcessBuilder(cmd)
        pb.directory(VersionManager.minecraftDir(context))
        // stderr is merged into stdout, so the single reader thread sees every line.
        pb.redirectErrorStream(true)

        process = pb.start()
        isRunning = true

        // Pipe output
        Thread {
            try {
                process?.inputStream?.bufferedReader(Charsets.UTF_8)?.forEachLine { onLog?.invoke(it) }
            } catch (_: Exception) {}
            // A failed or missing wait reports -1 as the exit code.
            val code = try { process?.waitFor() ?: -1 } catch (_: Exception) { -1 }
            isRunning = false
            // onExit and onLog run on this background thread, not on the thread that called
            // launch.
            onExit?.invoke(code)
        }.apply { isDaemon = true }.start()

        // Returns the process started above, which is also stored in the process field.
        return process!!
    }
}
