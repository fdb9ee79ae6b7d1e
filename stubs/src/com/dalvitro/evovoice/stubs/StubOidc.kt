/*
 * Stand-in (not part of the app, and not a rebuilt identity server): the OIDC sign-in service at
 * https://auth.example, Keycloak-style realms under /realms/<realm>. It serves discovery, authorize
 * (answers at once with a 302 to the app's redirect carrying a code for the test account, as a
 * browser sign-in would end), token (authorization_code with the PKCE S256 check, refresh_token;
 * invalid_grant when wrong), revocation and end-session. Tokens are JWT-shaped (base64url JSON,
 * random signature) with the claims the app reads. Live access tokens are told to StubAuth.
 */
package com.dalvitro.evovoice.stubs

import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

object StubOidc {
    /** Whether the test account holds an evo-api role (approved) or none yet (pending). */
    @Volatile var approved = true
    /** Lifetime of issued access tokens, in seconds. */
    @Volatile var accessSeconds = 300L
    @Volatile var account = "tester"
    /** Whether a refresh hands out a new refresh token; when false the old one stays valid and none is sent. */
    @Volatile var rotateRefresh = true

    private const val CLIENT = "evo-voice-android"
    private val b64 = Base64.getUrlEncoder().withoutPadding()
    private val random = SecureRandom()

    private class Grant(val realm: String, val account: String, val redirect: String, val challenge: String)
    private class Session(val realm: String, val account: String)

    private val codes = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap<String, Session>()
    /** Access token -> (account, expiry epoch seconds). */
    private val accessTokens = ConcurrentHashMap<String, Pair<String, Long>>()

    private var registered = false

    /** Adds the routes to StubServer once and tells StubAuth whose access tokens are live. */
    @Synchronized
    fun register() {
        if (registered) return
        registered = true
        StubAuth.accountOf = { bearer ->
            accessTokens[bearer]?.takeIf { it.second > System.currentTimeMillis() / 1000 }?.first
        }
        StubServer.register { req -> if (req.host == "auth.example") handle(req) else null }
    }

    private fun handle(req: StubRequest): StubResponse? {
        val m = Regex("/realms/([a-z-]+)(/.*)").matchEntire(req.path) ?: return null
        val realm = m.groupValues[1]
        val issuer = "https://auth.example/realms/$realm"
        val oidc = "$issuer/protocol/openid-connect"
        return when (m.groupValues[2]) {
            "/.well-known/openid-configuration" -> StubResponse.json(
                200,
                """{"issuer":"$issuer","authorization_endpoint":"$oidc/auth","token_endpoint":"$oidc/token",""" +
                    """"end_session_endpoint":"$oidc/logout","revocation_endpoint":"$oidc/revoke",""" +
                    """"code_challenge_methods_supported":["plain","S256"]}""",
            )
            "/protocol/openid-connect/auth" -> authorize(realm, req.query)
            "/protocol/openid-connect/token" -> if (req.method == "POST") token(realm, issuer, req.form()) else null
            "/protocol/openid-connect/revoke" -> {
                refreshTokens.remove(req.form()["token"])
                StubResponse.json(200, "{}")
            }
            "/protocol/openid-connect/logout" -> logout(realm, req.query)
            else -> null
        }
    }

    private fun authorize(realm: String, q: Map<String, String>): StubResponse {
        val redirect = q["redirect_uri"] ?: return StubResponse.text(400, "redirect_uri missing")
        if (q["client_id"] != CLIENT) return StubResponse.text(400, "unknown client")
        val state = q["state"]?.let { "&state=" + enc(it) }.orEmpty()
        val challenge = q["code_challenge"]
        if (q["response_type"] != "code" || q["code_challenge_method"] != "S256" || challenge.isNullOrBlank()) {
            return StubResponse.redirect("$redirect?error=invalid_request$state")
        }
        val code = randomText()
        codes[code] = Grant(realm, account, redirect, challenge)
        return StubResponse.redirect("$redirect?code=$code$state")
    }

    private fun token(realm: String, issuer: String, f: Map<String, String>): StubResponse {
        if (f["client_id"] != CLIENT) return error(401, "invalid_client")
        val session = when (f["grant_type"]) {
            "authorization_code" -> {
                val grant = codes.remove(f["code"].orEmpty())
                val verifier = f["code_verifier"].orEmpty()
                val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray())
                if (grant == null || grant.realm != realm || grant.redirect != f["redirect_uri"] ||
                    b64.encodeToString(digest) != grant.challenge
                ) return error(400, "invalid_grant")
                Session(realm, grant.account)
            }
            "refresh_token" -> f["refresh_token"].orEmpty()
                .let { if (rotateRefresh) refreshTokens.remove(it) else refreshTokens[it] }?.takeIf { it.realm == realm }
                ?: return error(400, "invalid_grant")
            else -> return error(400, "unsupported_grant_type")
        }
        val now = System.currentTimeMillis() / 1000
        val exp = now + accessSeconds
        val base = """"iss":"$issuer","sub":"${session.account}-id","iat":$now,"exp":$exp"""
        val roles = if (approved) """"roles":["user"]""" else """"roles":[]"""
        val access = jwt("""{$base,"azp":"$CLIENT","resource_access":{"evo-api":{$roles}}}""")
        val id = jwt(
            """{$base,"aud":"$CLIENT","name":"Test ${session.account}","email":"${session.account}@auth.example",""" +
                """"preferred_username":"${session.account}"}""",
        )
        val rotate = rotateRefresh || f["grant_type"] != "refresh_token"
        val refresh = randomText()
        accessTokens[access] = session.account to exp
        if (rotate) refreshTokens[refresh] = session
        return StubResponse.json(
            200,
            """{"access_token":"$access","token_type":"Bearer","expires_in":$accessSeconds,""" +
                (if (rotate) """"refresh_token":"$refresh",""" else "") + """"id_token":"$id","scope":"openid profile email"}""",
        )
    }

    /** Ends the account's sessions; a post-logout redirect needs an id_token_hint or client_id. */
    private fun logout(realm: String, q: Map<String, String>): StubResponse {
        val redirect = q["post_logout_redirect_uri"]
        if (redirect != null && q["id_token_hint"] == null && q["client_id"] == null) {
            return StubResponse.text(400, "missing parameters")
        }
        refreshTokens.entries.removeIf { it.value.realm == realm && it.value.account == account }
        return if (redirect != null) StubResponse.redirect(redirect) else StubResponse.text(200, "signed out")
    }

    private fun error(status: Int, code: String) = StubResponse.json(status, """{"error":"$code"}""")

    private fun jwt(payload: String): String =
        b64.encodeToString("""{"alg":"RS256","typ":"JWT"}""".toByteArray()) + "." +
            b64.encodeToString(payload.toByteArray()) + "." + randomText()

    private fun randomText(): String = b64.encodeToString(ByteArray(32).also(random::nextBytes))

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
