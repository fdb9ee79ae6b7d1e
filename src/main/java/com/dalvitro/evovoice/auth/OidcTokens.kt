package com.dalvitro.evovoice.auth

class OidcTokens(
    val accessToken: String,
    val refreshToken: String?,
    /** Absolute expiry, epoch seconds. */
    val expiresAtEpochSeconds: Long?,
    val idToken: String? = null
) {
    /**
     * True when [nowEpochSeconds] is within [skewSeconds] of the recorded expiry or past it.
     * Never true when no expiry was recorded.
     */
    fun isExpiring(nowEpochSeconds: Long, skewSeconds: Long = 60): Boolean {
        val expiry = expiresAtEpochSeconds ?: return false
        return expiry - skewSeconds <= nowEpochSeconds
    }

    override fun toString(): String = "OidcTokens(redacted)"
}
