package com.dalvitro.evovoice.auth

/** Outcome of [LoginController.begin]: the authorize URL to open, or why there is none. */
sealed interface BeginResult {
    class Ready(val authorizeUrl: String) : BeginResult {
        /** The URL carries state and challenge: never printed. */
        override fun toString(): String = "BeginResult.Ready(redacted)"
    }

    data class Failed(val reason: BeginFailure) : BeginResult
}

enum class BeginFailure { INVALID_CONFIGURATION, UNAVAILABLE, ISSUER_MISMATCH, PKCE_UNSUPPORTED, BAD_DISCOVERY }
