/*
 * Each token is its kind plus the sha1 of its source and a counter, mapped to a player. serve
 * reads the body, picks a handler by host plus path, finds the player through the token from the
 * previous step, and returns null for any other path. So calls must follow the order code, token,
 * Xbox Live, XSTS, login, profile. The token endpoint removes the code or refresh token it
 * accepts, so each works once.
 */
package com.prilelor.launcher.stubs

import java.util.UUID
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in (stubs/) for the Microsoft, Xbox Live and Minecraft sign-in services: the OAuth token
 * endpoint, Xbox Live and XSTS authentication, the Minecraft login and profile. Each token is
 * derived from what was sent and remembered with its player; an unknown code or token gets an
 * error status and message.
 */
object SignInService {
    /** token, code or user hash -> player name. */
    private val players = HashMap<String, String>()
    private var issued = 0

    /** What the sign-in page does when a player signs in: a code for the redirect address. */
    @Synchronized fun issueCode(player: String): String = remember("code", player, player)

    @Synchronized private fun remember(kind: String, from: String, player: String): String {
        val token = "$kind-${GameDownloads.sha1("$from#${++issued}".toByteArray())}"
        players[token] = player
        return token
    }

    private fun json(status: Int, body: JSONObject) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun form(body: String): Map<String, String> = body.split("&").associate {
        val (k, v) = (it.split("=", limit = 2) + "")
        java.net.URLDecoder.decode(k, "UTF-8") to java.net.URLDecoder.decode(v, "UTF-8")
    }

    /** Xbox Live and XSTS both answer with a token and the player's user hash. */
    private fun xboxToken(kind: String, from: String, player: String) =
        json(200, JSONObject().put("Token", remember(kind, from, player)).put("DisplayClaims",
            JSONObject().put("xui", JSONArray().put(JSONObject().put("uhs", userHash(player))))))

    @Synchronized fun serve(host: String, path: String, request: RecordedRequest): MockResponse? {
        val body = request.body.readUtf8()
        when ("$host$path") {
            "login.live.com/oauth20_token.srf" -> {
                val f = form(body)
                val sent = if (f["grant_type"] == "refresh_token") f["refresh_token"] else f["code"]
                val player = players.remove(sent.orEmpty())
                    ?: return json(400, JSONObject().put("error", "invalid_grant")
                        .put("error_description", "The provided value for the 'code' or 'refresh_token' is not valid."))
                return json(200, JSONObject().put("token_type", "bearer").put("expires_in", 3600)
                    .put("access_token", remember("msat", sent!!, player))
                    .put("refresh_token", remember("msrt", sent, player)))
            }
            "user.auth.xboxlive.com/user/authenticate" -> {
                val ticket = JSONObject(body).getJSONObject("Properties").getString("RpsTicket").removePrefix("d=")
                val player = players[ticket] ?: return json(401, JSONObject().put("Message", "Invalid RPS ticket"))
                return xboxToken("xbl", ticket, player)
            }
            "xsts.auth.xboxlive.com/xsts/authorize" -> {
                val token = JSONObject(body).getJSONObject("Properties").getJSONArray("UserTokens").getString(0)
                val player = players[token]
                    ?: return json(401, JSONObject().put("XErr", 2148916233L).put("Message", "Invalid user token"))
                return xboxToken("xsts", token, player)
            }
            "api.minecraftservices.com/authentication/login_with_xbox" -> {
                val identity = JSONObject(body).getString("identityToken")
                val (hash, xsts) = identity.removePrefix("XBL3.0 x=").split(";", limit = 2) + ""
                val player = players[xsts]?.takeIf { userHash(it) == hash }
                    ?: return json(401, JSONObject().put("errorMessage", "Invalid identity token"))
                return json(200, JSONObject().put("username", userHash(player)).put("token_type", "Bearer")
                    .put("expires_in", 86400).put("access_token", remember("mc", xsts, player)))
            }
            "api.minecraftservices.com/minecraft/profile" -> {
                val token = request.getHeader("Authorization").orEmpty().removePrefix("Bearer ")
                val player = players[token]
                    ?: return json(401, JSONObject().put("errorMessage", "Invalid access token"))
                val id = UUID.nameUUIDFromBytes(player.toByteArray()).toString().replace("-", "")
                return json(200, JSONObject().put("id", id).put("name", player)
                    .put("skins", JSONArray().put(JSONObject().put("id", "skin-$id").put("state", "ACTIVE")
                        .put("url", "https://textures.minecraft.net/texture/$id").put("variant", "CLASSIC")))
                    .put("capes", JSONArray()))
            }
        }
        return null
    }

    private fun userHash(player: String) = GameDownloads.sha1(player.toByteArray()).take(16)
}
