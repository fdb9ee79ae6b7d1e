/*
 * Models how handling a sign-in redirect ends. A success carries the tokens and the profile they
 * belong to. A failure carries exactly one reason from a fixed list.
 */
package com.dalvitro.evovoice.auth

/** Outcome of a sign-in redirect ([AuthCallbackHandler.handle]). */
sealed interface CallbackResult {
    class Success(val tokens: OidcTokens, val profile: AuthProfile) : CallbackResult {
        override fun toString(): String = "CallbackResult.Success(redacted)"
    }

    data class Failure(val reason: CallbackFailure) : CallbackResult
}

enum class CallbackFailure {
    SCHEME_OR_PATH_MISMATCH,
    STATE_ALREADY_USED,
    STATE_MISSING,
    STATE_MISMATCH,
    PROVIDER_ERROR,
    CODE_MISSING,
    UNAVAILABLE,
    EXCHANGE_REJECTED,
}
