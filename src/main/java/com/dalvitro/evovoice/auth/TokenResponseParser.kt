package com.dalvitro.evovoice.auth

import com.dalvitro.evovoice.auth.TokenFailure.BAD_RESPONSE
import com.dalvitro.evovoice.auth.TokenFailure.INVALID_GRANT
import com.dalvitro.evovoice.auth.TokenFailure.REJECTED
import com.dalvitro.evovoice.auth.TokenFailure.SERVER
import com.dalvitro.evovoice.auth.TokenFailure.UNAUTHORIZED
import com.dalvitro.evovoice.auth.TokenResult.Failure
import com.dalvitro.evovoice.auth.TokenResult.Success
import kotlinx.serialization.json.Json

/**
 * Android-free parsing of the OIDC token-endpoint HTTP response into a
 * [TokenResult]:
 * 401 is always [TokenFailure.UNAUTHORIZED], 404 and any 5xx are always
 * [TokenFailure.SERVER], any other 4xx is [TokenFailure.INVALID_GRANT] or
 * [TokenFailure.REJECTED], an unparseable body or blank access token is
 * [TokenFailure.BAD_RESPONSE], and anything else is [TokenResult.Success].
 */
internal object TokenResponseParser {

    /**
     * Token responses may carry fields not modelled here; without ignoring them, decoding would
     * throw and a valid grant would become BAD_RESPONSE.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Parses one already-fully-read HTTP response into a [TokenResult].
     *
     * @param body the response body. Not parsed at all for the statuses mapped to
     *   [TokenFailure.UNAUTHORIZED] or [TokenFailure.SERVER].
     * @param status the HTTP status code of that response.
     * @param nowEpochSeconds "now", in seconds since the epoch, injected rather
     *   than sampled internally so callers (and tests) control the clock.
     */
    fun parse(body: String, status: Int, nowEpochSeconds: Long): TokenResult {
        // Checked before the 4xx range below, so a 401 is never reported as INVALID_GRANT or
        // REJECTED.
        if (status == 401) return Failure(UNAUTHORIZED)

        // 404 is treated like a server-side failure rather than a rejection.
        if (status == 404 || status >= 500) return Failure(SERVER)

        // Statuses under 400, 3xx included, skip this block and are parsed as a token body.
        if (status in 400..499) {
            // The body is only read for its `error` code.
            val errorCode = try {
                json.decodeFromString<ErrorBody>(body).error
            } catch (e: Exception) {
                // An unreadable error body still fails as REJECTED, never BAD_RESPONSE.
                null
            }
            val reason = if (errorCode == "invalid_grant") INVALID_GRANT else REJECTED
            return Failure(reason)
        }

        val parsed = try {
            json.decodeFromString<TokenResponse>(body)
        } catch (e: Exception) {
            return Failure(BAD_RESPONSE)
        }

        if (parsed.accessToken.isBlank()) return Failure(BAD_RESPONSE)

        val accessToken = parsed.accessToken
        // A blank refresh token is treated as absent.
        val refreshToken = parsed.refreshToken?.takeIf { it.isNotBlank() }
        // Relative lifetime becomes an absolute time: now 1000 with expires_in 3600 gives 4600; no
        // expires_in gives null.
        val expiresAt = parsed.expiresIn?.let { nowEpochSeconds + it }
        val idToken = IdTokenHint.accept(parsed.idToken)

        return Success(
            OidcTokens(
                accessToken,
                refreshToken,
                expiresAt,
                idToken,
            ),
        )
    }
}
