package com.dalvitro.evovoice.auth

/**
 * Accepts a value as an `id_token_hint` only if it looks like a compact
 * JWT: three non-empty base64url segments and at most [MAX_LENGTH] chars.
 * Anything else yields null.
 */
object IdTokenHint {
    const val MAX_LENGTH = 8192
    fun accept(value: String?): String? {
        if (value.isNullOrEmpty() || value.length > MAX_LENGTH) return null
        val parts = value.split('.')
        if (parts.size != 3) return null
        for (part in parts) {
            // Only unpadded base64url characters pass, so '=' or '+' rejects the value; "a.b.c"
            // passes, "a..c" fails.
            if (part.isEmpty() || part.any { c -> c !in 'A'..'Z' && c !in 'a'..'z' && c !in '0'..'9' && c != '-' && c != '_' }) {
                return null
            }
        }
        return value
    }
}
