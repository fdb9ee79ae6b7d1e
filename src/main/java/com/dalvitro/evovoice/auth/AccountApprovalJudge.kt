package com.dalvitro.evovoice.auth

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Reads an account's approval state out of an OIDC **access token** — no network call.
 *
 * On [AuthProfile.PERSONAL] an `evo-api` client role under `resource_access` lets the account in,
 * so "no roles yet" is the waiting-for-review state. Any other profile answers
 * [AccountApproval.UNKNOWN].
 */
object AccountApprovalJudge {

    /** Longest token this reads at all. */
    const val MAX_TOKEN_LENGTH = 16 * 1024

    /**
     * JSON nesting this will follow into the payload. The depth is counted over the decoded text
     * before any parse — see [nestingDepth].
     */
    const val MAX_NESTING = 16

    /** Client id whose role map holds the approval roles. */
    private const val CLIENT = "evo-api"

    /** Roles that let the account in. */
    private val APPROVED_ROLES = setOf("user", "admin")

    /**
     * Approval for [profile] given the raw [accessToken]. Only [AuthProfile.PERSONAL] is judged;
     * anything else answers [AccountApproval.UNKNOWN].
     */
    fun judge(profile: AuthProfile?, accessToken: String?): AccountApproval {
        if (profile != AuthProfile.PERSONAL) return AccountApproval.UNKNOWN
        val payload = payloadOf(accessToken) ?: return AccountApproval.UNKNOWN
        // A missing role map means no role has been granted yet: still waiting.
        val access = payload["resource_access"] ?: return AccountApproval.PENDING
        // A role map that is present but not an object is odd structure, not a waiting account;
        // the client entry and the roles list follow the same rule.
        if (access !is JsonObject) return AccountApproval.UNKNOWN
        val client = access[CLIENT] ?: return AccountApproval.PENDING
        if (client !is JsonObject) return AccountApproval.UNKNOWN
        val roles = client["roles"] ?: return AccountApproval.PENDING
        if (roles !is JsonArray) return AccountApproval.UNKNOWN
        val granted = HashSet<String>()
        for (role in roles) {
            // One non-string role makes the whole list UNKNOWN rather than judging on the other
            // entries.
            val text = role as? JsonPrimitive ?: return AccountApproval.UNKNOWN
            if (!text.isString) return AccountApproval.UNKNOWN
            granted.add(text.content)
        }
        return if (granted.any { it in APPROVED_ROLES }) AccountApproval.APPROVED else AccountApproval.PENDING
    }

    /**
     * The token's claims object, or `null` for anything that is not a well-formed, decodable token.
     * Shared with [AccountClaimsReader], so both read the same payload the same way.
     *
     * Refuses before it parses: a token too long, one whose payload holds anything that is not
     * base64url, or one whose payload nests past [MAX_NESTING].
     */
    internal fun payloadOf(token: String?): JsonObject? {
        if (token.isNullOrEmpty() || token.length > MAX_TOKEN_LENGTH) return null
        val segments = token.split('.')
        // A compact token has exactly three dot-separated parts; the claims are the middle one.
        if (segments.size != 3) return null
        val payload = segments[1]
        if (payload.isEmpty()) return null
        // Only unpadded base64url passes, so '=', '+' and '/' are refused before any decode is
        // tried.
        if (!payload.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '-' || it == '_' }) {
            return null
        }
        return try {
            val bytes = Base64.getUrlDecoder().decode(payload)
            val json = String(bytes, Charsets.UTF_8)
            // Depth is measured on the raw text, so a deeply nested payload never reaches the
            // parser. Example: {"a":[[1]]} has depth 3.
            if (nestingDepth(json) > MAX_NESTING) return null
            Json.parseToJsonElement(json) as? JsonObject
        } catch (e: Exception) {
            // Not base64 or not JSON: not an account token.
            null
        }
    }

    /**
     * Deepest nesting of arrays and objects a JSON text reaches, counted in one pass without
     * parsing. Braces inside a string literal are counted too, which can only overstate.
     */
    internal fun nestingDepth(text: String): Int {
        var depth = 0
        var deepest = 0
        // A stray closing bracket never takes depth below zero, so it cannot offset later opening
        // brackets.
        for (c in text) when (c) {
            '{', '[' -> {
                depth++
                if (depth > deepest) deepest = depth
            }
            '}', ']' -> if (depth > 0) depth--
        }
        return deepest
    }
}
