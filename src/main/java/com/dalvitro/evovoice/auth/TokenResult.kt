package com.dalvitro.evovoice.auth

/**
 * The outcome of a token-endpoint request: a success carrying fresh grants, or a
 * failure carrying only a reason — never any raw response detail. [Success]'s
 * [toString] is redacted by the type, not by a caller remembering to mask it.
 */
sealed interface TokenResult {
    /**
     * A plain class, so equals is by identity and no data-class toString can expose tokens.
     */
    class Success(val tokens: OidcTokens) : TokenResult {
        /** Redacted: token material never appears in a string. */
        override fun toString(): String = "TokenResult.Success(redacted)"
    }

    /**
     * Holds only the enum reason, so a generated toString leaks nothing.
     */
    data class Failure(val reason: TokenFailure) : TokenResult
}
