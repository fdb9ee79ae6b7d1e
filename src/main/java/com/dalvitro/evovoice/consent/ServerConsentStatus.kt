package com.dalvitro.evovoice.consent

/**
 * The user's consent state as the server reports it.
 */
enum class ServerConsentStatus {
    AGREED,

    WITHDRAWN,

    NONE;

    /**
     * Matching is exact and case-sensitive, so "Agreed" or an empty string yields null, not NONE.
     */
    companion object {
        /**
         * Parses the server's value, or returns `null` when it is unknown or missing.
         */
        fun parse(text: String?): ServerConsentStatus? =
            when (text) {
                "agreed" -> AGREED
                "withdrawn" -> WITHDRAWN
                "none" -> NONE
                else -> null
            }
    }
}
