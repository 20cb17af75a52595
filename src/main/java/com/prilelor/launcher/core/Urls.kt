/*
 * Builds download URLs from fixed official and mirror bases. Only manifest() reads
 * Prefs.downloadSource. The library and asset helpers return both candidates, official first, so
 * callers can fall back to the second.
 */
package com.prilelor.launcher.core

import com.prilelor.launcher.data.Prefs

object Urls {
    const val MOJANG_MANIFEST = "https://piston-meta.mojang.com/mc/game/version_manifest_v2.json"
    const val BMCL_MANIFEST = "https://bmclapi2.bangbang93.com/mc/game/version_manifest_v2.json"
    const val MOJANG_ASSETS = "https://resources.download.minecraft.net/"
    const val BMCL_ASSETS = "https://bmclapi2.bangbang93.com/assets/"
    const val MOJANG_LIBS = "https://libraries.minecraft.net/"
    const val BMCL_LIBS = "https://bmclapi2.bangbang93.com/libraries/"
    const val BMCL_VERSION = "https://bmclapi2.bangbang93.com/version/"
    /**
     * Any value other than exactly "mojang" selects the mirror manifest.
     */
    fun manifest() = if (Prefs.downloadSource == "mojang") MOJANG_MANIFEST else BMCL_MANIFEST
    fun libUrl(path: String): Pair<String, String> {
        // Trimming leading slashes avoids a double slash after the base.
        val p = path.trimStart('/'); return "$MOJANG_LIBS$p" to "$BMCL_LIBS$p" }
    fun assetUrl(hash: String): Pair<String, String> {
        // Assets are grouped by the first two hash characters: hash "abcd" gives "ab/abcd".
        val prefix = hash.take(2); val p = "$prefix/$hash"; return "$MOJANG_ASSETS$p" to "$BMCL_ASSETS$p" }
    fun versionJsonUrl(versionId: String) = "${BMCL_VERSION}$versionId/$versionId.json"
    fun versionJarUrl(versionId: String) = "${BMCL_VERSION}$versionId/$versionId.jar"
    // Mirror URL first, original URL as fallback
    fun assetIndexUrl(originalUrl: String, id: String) = "${BMCL_ASSETS}indexes/$id.json" to originalUrl
}
