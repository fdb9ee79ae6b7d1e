package com.dalvitro.evovoice.auth

/**
 * Decides how the API runner reacts to each response: retry-once-on-401 then stop, and 403 →
 * notification.
 *
 * The retry-once guard is instance state; [reset] clears it.
 */
class ApiAuthPolicy {

    /**
     * Stays set until reset, so every later 401 on this instance stops at once.
     */
    private var reloginTried = false

    /** Decide the next step for a response [status]. A second 401 never triggers another retry. */
    fun onResponse(status: Int): ApiAuthAction = when {
        status == 401 && !reloginTried -> {
            reloginTried = true
            ApiAuthAction.RELOGIN_ONCE
        }
        // Reached only after the one retry has already been handed out.
        status == 401 -> ApiAuthAction.STOP_UNAUTHORIZED
        status == 403 -> ApiAuthAction.NOTIFY_FORBIDDEN
        else -> ApiAuthAction.PROCEED
    }

    /** Reset the retry-once guard. */
    fun reset() {
        reloginTried = false
    }
}
