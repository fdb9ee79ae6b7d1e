package com.dalvitro.evovoice.auth

/**
 * Why a token request failed. None of these carries any raw server detail.
 */
enum class TokenFailure {
    /** The response body could not be parsed or did not provide an access token. */
    BAD_RESPONSE,

    /** The server reported an `invalid_grant` error. */
    INVALID_GRANT,

    /** The server rejected the request with some other client-error (4xx) status code. */
    REJECTED,

    /** HTTP 401. */
    UNAUTHORIZED,

    /** HTTP 404 or any 5xx. */
    SERVER,
}
