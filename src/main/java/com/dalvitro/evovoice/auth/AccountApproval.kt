package com.dalvitro.evovoice.auth

/** Result of reading the approval role out of an access token. */
enum class AccountApproval {
    /** Holds an `evo-api` role that lets the account in. */
    APPROVED,

    /** Shape is right but no `evo-api` roles are granted — the account is waiting for review. */
    PENDING,

    /** The token is someone else's, malformed, unreadable as an account token, or structurally odd. */
    UNKNOWN,
}
