/*
 * Turns a sign-in code from the login page, or a stored refresh token, into a signed-in game
 * account. completeLogin and refreshAccount differ only in the grant they send to the token
 * endpoint; both run on the IO dispatcher and then share signIn, which chains four JSON requests,
 * each feeding the next its token. Every request passes through call, so any refused step throws
 * and no later step runs. Only a fully successful chain reaches AccountManager, which then holds
 * the tokens refreshAccount reads back later.
 */
package com.prilelor.launcher.core

import android.content.Context
import com.prilelor.launcher.data.Account
import com.prilelor.launcher.data.AccountManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 微软正版登录：授权码 → 微软令牌 → Xbox Live → XSTS → Minecraft 令牌 → 玩家档案
 */
object MicrosoftAuth {
    /**
     * LOGIN_URL and REDIRECT_URI are public because the login dialog opens the first and watches
     * for the second; microsoftToken sends the same client id, redirect and scope, and these must
     * match what the page was opened with.
     */
    const val CLIENT_ID = "00000000402b5328"
    const val REDIRECT_URI = "https://login.live.com/oauth20_desktop.srf"
    const val LOGIN_URL = "https://login.live.com/oauth20_authorize.srf?client_id=$CLIENT_ID" +
        "&response_type=code&redirect_uri=$REDIRECT_URI&scope=service::user.auth.xboxlive.com::MBI_SSL"
    private const val TOKEN_URL = "https://login.live.com/oauth20_token.srf"
    private const val XBL_URL = "https://user.auth.xboxlive.com/user/authenticate"
    private const val XSTS_URL = "https://xsts.auth.xboxlive.com/xsts/authorize"
    private const val MC_LOGIN_URL = "https://api.minecraftservices.com/authentication/login_with_xbox"
    private const val PROFILE_URL = "https://api.minecraftservices.com/minecraft/profile"

    /**
     * The code comes from the redirect the login dialog catches; any failure in the chain
     * propagates to the caller as an exception.
     */
    suspend fun completeLogin(context: Context, code: String): Account = withContext(Dispatchers.IO) {
        signIn(context, microsoftToken("authorization_code", "code", code))
    }

    /** Signs the stored account in again from its refresh token and stores the new tokens. */
    suspend fun refreshAccount(context: Context, username: String): Account = withContext(Dispatchers.IO) {
        // Both checks throw before any request is made, so an unknown name or an account without a
        // refresh token costs no network call.
        val account = AccountManager.get(context, username) ?: throw Exception("账户不存在: $username")
        val refresh = account.refreshToken ?: throw Exception("没有刷新令牌: $username")
        signIn(context, microsoftToken("refresh_token", "refresh_token", refresh))
    }

    /**
     * key names the form field that carries value: "code" for the authorization_code grant,
     * "refresh_token" for the refresh grant. A response without access_token or refresh_token
     * throws; a missing expires_in reads as 0.
     */
    private fun microsoftToken(grant: String, key: String, value: String): MicrosoftAuthResult {
        val form = FormBody.Builder()
            .add("client_id", CLIENT_ID)
            .add("grant_type", grant)
            .add(key, value)
            .add("redirect_uri", REDIRECT_URI)
            .add("scope", "service::user.auth.xboxlive.com::MBI_SSL")
            .build()
        val o = call(Request.Builder().url(TOKEN_URL).post(form).build())
        return MicrosoftAuthResult(o.getString("access_token"), o.getString("refresh_token"), o.optLong("expires_in"))
    }

    /**
     * The Microsoft access token is sent as the RPS ticket with a "d=" prefix.
     */
    private fun signIn(context: Context, ms: MicrosoftAuthResult): Account {
        val xbl = post(XBL_URL, JSONObject()
            .put("Properties", JSONObject().put("AuthMethod", "RPS")
                .put("SiteName", "user.auth.xboxlive.com").put("RpsTicket", "d=${ms.accessToken}"))
            .put("RelyingParty", "http://auth.xboxlive.com").put("TokenType", "JWT"))
        // The user hash is taken from the first xui claim and is needed again for the game-service
        // identity token.
        val userHash = xbl.getJSONObject("DisplayClaims").getJSONArray("xui").getJSONObject(0).getString("uhs")
        val xsts = post(XSTS_URL, JSONObject()
            .put("Properties", JSONObject().put("SandboxId", "RETAIL")
                .put("UserTokens", JSONArray().put(xbl.getString("Token"))))
            .put("RelyingParty", "rp://api.minecraftservices.com/").put("TokenType", "JWT"))
        // The identity token joins the user hash and the XSTS token as "XBL3.0 x=<hash>;<token>".
        val mc = post(MC_LOGIN_URL, JSONObject().put("identityToken", "XBL3.0 x=$userHash;${xsts.getString("Token")}"))
        val mcToken = mc.getString("access_token")
        val profile = profile(mcToken)
        // refreshToken keeps the Microsoft token, so a later refresh restarts at microsoftToken;
        // expiresAt is wall-clock milliseconds, e.g. expires_in 86400 gives now + 86,400,000, and
        // a missing expires_in gives now.
        val account = Account(
            username = profile.name,
            uuid = profile.id,
            accessToken = mcToken,
            type = "microsoft",
            refreshToken = ms.refreshToken,
            expiresAt = System.currentTimeMillis() + mc.optLong("expires_in") * 1000
        )
        // Stored only after every step and the profile succeeded, so a failed sign-in leaves
        // stored accounts untouched.
        AccountManager.upsert(context, account)
        return account
    }

    private fun profile(mcToken: String): MinecraftProfile {
        val o = call(Request.Builder().url(PROFILE_URL).header("Authorization", "Bearer $mcToken").build())
        // A missing skins or capes array becomes an empty list, while a missing id or name throws.
        fun list(key: String): List<JSONObject> {
            val a = o.optJSONArray(key) ?: JSONArray()
            return (0 until a.length()).map { a.getJSONObject(it) }
        }
        return MinecraftProfile(o.getString("id"), o.getString("name"),
            list("skins").map { MCSkin(it.optString("id"), it.optString("state"), it.optString("url"), it.optString("variant")) },
            list("capes").map { MCCape(it.optString("id"), it.optString("state"), it.optString("url"), it.optString("alias")) })
    }

    private fun post(url: String, body: JSONObject): JSONObject {
        val json = body.toString().toRequestBody("application/json".toMediaType())
        return call(Request.Builder().url(url).header("Accept", "application/json").post(json).build())
    }

    /** A refused step throws with the service's own message. */
    private fun call(request: Request): JSONObject =
        DownloadManager.client.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // A body that is not JSON becomes null instead of throwing, so the error branch below
            // can still report the raw text.
            val o = runCatching { JSONObject(text) }.getOrNull()
            if (!resp.isSuccessful || o == null) {
                // Takes the first non-empty of these keys in this order, e.g.
                // {"error":"invalid_grant","error_description":"expired"} reports "expired"; with
                // no such key, or a non-JSON body, the raw text is used. A successful status with
                // a non-JSON body also throws.
                val msg = listOf("error_description", "errorMessage", "Message", "XErr", "error")
                    .map { o?.optString(it).orEmpty() }.firstOrNull { it.isNotEmpty() } ?: text
                throw Exception("HTTP ${resp.code} ${request.url.host}: $msg")
            }
            // Only a successful status with a parseable JSON body gets here.
            o
        }
}
