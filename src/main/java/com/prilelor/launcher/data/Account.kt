/*
 * Holds one launcher account and converts it to and from a JSON object. fromJson reads the same
 * keys that toJson writes, so a saved account reloads with the same fields.
 */
package com.prilelor.launcher.data

import org.json.JSONObject

data class Account(
    val username: String,
    val uuid: String,
    val accessToken: String,
    val type: String = "offline",
    val refreshToken: String? = null,
    val expiresAt: Long? = null,
    val avatar: String? = null
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("username", username)
        put("uuid", uuid)
        put("access_token", accessToken)
        put("type", type)
        // Optional fields that are null are left out of the object entirely, rather than written
        // as JSON null.
        if (refreshToken != null) put("refresh_token", refreshToken)
        if (expiresAt != null) put("expires_at", expiresAt)
        if (avatar != null) put("avatar", avatar)
    }

    companion object {
        /**
         * Missing keys read as empty strings, and the blank checks turn those into null. A missing
         * or zero expires_at reads as 0 and becomes null, and so does any negative value.
         */
        fun fromJson(o: JSONObject): Account = Account(
            username = o.optString("username"),
            uuid = o.optString("uuid"),
            accessToken = o.optString("access_token"),
            type = o.optString("type", "offline"),
            refreshToken = o.optString("refresh_token").ifBlank { null },
            expiresAt = o.optLong("expires_at").takeIf { it > 0 },
            avatar = o.optString("avatar").ifBlank { null }
        )
    }
}
