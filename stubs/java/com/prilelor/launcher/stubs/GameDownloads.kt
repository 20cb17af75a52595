/*
 * Builds every response once in init and keeps it in a map keyed by host plus path. Each entry is
 * also stored under its mirror key, so both hosts serve the same bytes. The version JSONs are
 * filled from templates, and each placeholder gets a download entry made by file() with the URL,
 * sha1 and size of the served bytes. serve looks up the key. It builds runtime archives only when
 * asked, from stubs/jre. The two flags change its answers.
 */
package com.prilelor.launcher.stubs

import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream

/**
 * Stand-in (stubs/) for the game's download servers, Mojang's and the BMCL mirror's hosts, and for
 * the Java runtime mirrors of JavaRuntimeManager. It serves a version manifest, version JSONs made
 * from stubs/data, the stand-in client jar (stubs/java/net/minecraft/client/main/Main.java), a
 * library, a natives jar, an asset index with its objects and a log config, each with the sha1
 * and size of the bytes it serves; a runtime archive made from stubs/jre; 404 for the rest.
 */
object GameDownloads {
    const val LIBRARY = "com/example/standin/lib/1.0/lib-1.0.jar"

    /** While true the library is served with bytes that do not match its sha1. */
    @Volatile var brokenLibrary = false

    /** While true the Java mirrors answer 404 for everything. */
    @Volatile var javaMirrorsDown = false

    /** "host/path" -> bytes. */
    private val files = HashMap<String, ByteArray>()

    private const val LIBS = "libraries.minecraft.net/"
    private const val BMCL = "bmclapi2.bangbang93.com/"
    private const val META = "piston-meta.mojang.com/"
    private const val DATA = "piston-data.mojang.com/"

    init {
        val lib = file(LIBS + LIBRARY, jar("standin/lib.txt" to "stand-in library".toByteArray()), BMCL + "libraries/" + LIBRARY)
        val nativesPath = "org/lwjgl/lwjgl-platform/3.3.1/lwjgl-platform-3.3.1-natives-linux.jar"
        val natives = file(LIBS + nativesPath, jar("linux/x64/liblwjgl.so" to ByteArray(64) { it.toByte() },
            "META-INF/MANIFEST.MF" to "Manifest-Version: 1.0\n".toByteArray()), BMCL + "libraries/" + nativesPath)
        val osxPath = "com/example/standin/osx-only/1.0/osx-only-1.0.jar"
        val osxLib = file(LIBS + osxPath, jar("standin/osx.txt" to "osx only".toByteArray()), BMCL + "libraries/" + osxPath)

        val objects = listOf("minecraft/lang/en_us.json" to "{\"menu.singleplayer\":\"Singleplayer\"}",
            "icons/icon_16x16.png" to "stand-in icon", "minecraft/sounds.json" to "{}")
            .joinToString(",", "{\"objects\":{", "}}") { (name, text) ->
                val hash = sha1(text.toByteArray())
                put("resources.download.minecraft.net/${hash.take(2)}/$hash", text.toByteArray(),
                    BMCL + "assets/${hash.take(2)}/$hash")
                "\"$name\":{\"hash\":\"$hash\",\"size\":${text.length}}"
            }.toByteArray()
        val index = file(META + "v1/packages/${sha1(objects)}/standin-index.json", objects,
            BMCL + "assets/indexes/standin-index.json", "\"id\":\"standin-index\",\"totalSize\":0,")
        val logConfig = "<Configuration status=\"WARN\"><Loggers><Root level=\"info\"/></Loggers></Configuration>".toByteArray()
        val log = file(DATA + "v1/objects/${sha1(logConfig)}/client-1.12.xml", logConfig, null, "\"id\":\"client-1.12.xml\",")

        val main = "net/minecraft/client/main/Main.class"
        val client = jar(main to javaClass.classLoader!!.getResourceAsStream(main)!!.readBytes())
        val versions = listOf(Triple("1.20.1", "release", "modern"), Triple("1.19.4", "release", "modern"),
            Triple("1.12.2", "release", "legacy"), Triple("23w31a", "snapshot", "modern"))
        val manifest = versions.joinToString(",", "{\"latest\":{\"release\":\"1.20.1\",\"snapshot\":\"23w31a\"},\"versions\":[", "]}") { (id, type, shape) ->
            val json = File("stubs/data/version-$shape.json").readText()
                .replace("@id@", id).replace("@type@", type).replace("@lib@", lib).replace("@natives@", natives)
                .replace("@osxlib@", osxLib).replace("@index@", index).replace("@logconfig@", log)
                .replace("@client@", file(DATA + "v1/objects/${sha1(client)}/client.jar", client, BMCL + "version/$id/$id.jar"))
                .toByteArray()
            val url = "https://${META}v1/packages/${sha1(json)}/$id.json"
            put(url.removePrefix("https://"), json, BMCL + "version/$id/$id.json")
            "{\"id\":\"$id\",\"type\":\"$type\",\"url\":\"$url\",\"time\":\"2023-06-12T13:25:51+00:00\"," +
                "\"releaseTime\":\"2023-06-12T13:25:51+00:00\",\"sha1\":\"${sha1(json)}\"}"
        }.toByteArray()
        put(META + "mc/game/version_manifest_v2.json", manifest, BMCL + "mc/game/version_manifest_v2.json")
    }

    fun sha1(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }

    private fun put(hostPath: String, bytes: ByteArray, mirror: String?) {
        files[hostPath] = bytes
        if (mirror != null) files[mirror] = bytes
    }

    /** Serves the bytes and gives the JSON download entry for them: url, sha1 and size. */
    private fun file(hostPath: String, bytes: ByteArray, mirror: String?, extra: String = ""): String {
        put(hostPath, bytes, mirror)
        val path = if (hostPath.startsWith(LIBS)) "\"path\":\"${hostPath.removePrefix(LIBS)}\"," else ""
        return "{$extra$path\"url\":\"https://$hostPath\",\"sha1\":\"${sha1(bytes)}\",\"size\":${bytes.size}}"
    }

    private fun jar(vararg entries: Pair<String, ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            for ((name, bytes) in entries) {
                zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    fun serve(host: String, path: String): MockResponse? {
        val key = host + path
        if (key.endsWith(".tar.xz") || key.endsWith(".tar.gz")) return javaRuntime(key)
        var bytes = files[key] ?: return null
        if (brokenLibrary && key.endsWith(LIBRARY)) bytes = bytes.reversedArray()
        return MockResponse().setBody(Buffer().write(bytes))
    }

    /** A runtime archive for the name asked (jre17-..., jre8-...): stubs/jre under a jre<N> folder, its release file naming N. */
    private fun javaRuntime(name: String): MockResponse {
        val version = Regex("jre(8|17|21)-[^/]*$").find(name)?.groupValues?.get(1)
        if (javaMirrorsDown || version == null) return MockResponse().setResponseCode(404)
        val out = ByteArrayOutputStream()
        val compressed = if (name.endsWith(".xz")) XZCompressorOutputStream(out) else GZIPOutputStream(out)
        TarArchiveOutputStream(compressed).use { tar ->
            fun add(name: String, bytes: ByteArray, executable: Boolean) {
                tar.putArchiveEntry(TarArchiveEntry("jre$version/$name").apply {
                    size = bytes.size.toLong()
                    mode = if (executable) "755".toInt(8) else "644".toInt(8)
                })
                tar.write(bytes)
                tar.closeArchiveEntry()
            }
            val root = File("stubs/jre")
            for (f in root.walkTopDown().filter { it.isFile }) add(f.relativeTo(root).path, f.readBytes(), f.canExecute())
            add("release", "JAVA_VERSION=\"$version\"\n".toByteArray(), false)
        }
        return MockResponse().setBody(Buffer().write(out.toByteArray()))
    }
}
