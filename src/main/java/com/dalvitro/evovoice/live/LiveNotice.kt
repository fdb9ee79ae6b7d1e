package com.dalvitro.evovoice.live

/** What to show the user; the UI maps this to a message. */
enum class LiveNotice {
    /**
     * No LiveError maps to NONE; [of] never returns it.
     */
    NONE,
    WAITING,
    SESSION_ACTIVE,
    QUOTA,
    STORAGE,
    RATE_LIMITED,
    UNAUTHORIZED,
    FORBIDDEN,
    CONSENT_WITHDRAWN,
    UNAVAILABLE,
    RECORDER,
    LOCAL_IO,
    EXPIRED,
    GENERIC,
    ;

    /**
     * The when in [of] has no else, so a new LiveError fails to compile until it is mapped.
     */
    companion object {
        /** What to show for a [LiveError]: the WAITING message covers network
         *  unavailability and server errors; other errors map one-to-one. */
        fun of(error: LiveError): LiveNotice = when (error) {
            LiveError.OFFLINE, LiveError.SERVER -> WAITING
            LiveError.SESSION_LIMIT -> SESSION_ACTIVE
            LiveError.QUOTA_EXCEEDED -> QUOTA
            LiveError.STORAGE_FULL -> STORAGE
            LiveError.RATE_LIMITED -> RATE_LIMITED
            LiveError.UNAUTHORIZED -> UNAUTHORIZED
            // ACCOUNT_PENDING has no notice of its own and shows the FORBIDDEN message.
            LiveError.FORBIDDEN, LiveError.ACCOUNT_PENDING -> FORBIDDEN
            LiveError.CONSENT_WITHDRAWN -> CONSENT_WITHDRAWN
            LiveError.NOT_AVAILABLE -> UNAVAILABLE
            LiveError.EXPIRED -> EXPIRED
            LiveError.LOCAL_IO -> LOCAL_IO
            LiveError.INVALID_INPUT, LiveError.UNKNOWN -> GENERIC
        }
    }
}
