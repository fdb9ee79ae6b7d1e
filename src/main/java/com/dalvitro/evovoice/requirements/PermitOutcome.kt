package com.dalvitro.evovoice.requirements

/**
 * Why the last permit mutation failed, if it did — so the caller can tell an ownership problem from a
 * conflict from a plain offline moment.
 */
enum class PermitOutcome {
    /** The mutation was applied. */
    OK,

    /** Requesting or cancelling is not permitted for this permit. */
    NOT_ALLOWED,

    /** A response or permit did not belong to the current user. */
    NOT_OWNER,

    /** Authentication has expired or the session is otherwise invalid. */
    UNAUTHORIZED,

    /** The backend was unreachable. */
    OFFLINE,

    /** A service failure prevented completion. */
    UNAVAILABLE,

    /** Another writer or version beat this mutation. */
    CONFLICT,

    /** The operation failed without a more precise classification. */
    FAILED,
}
