package com.dalvitro.evovoice.ui

// The approval-waiting view's own copy keys.
object AccountPendingCopy {
    // The waiting state.
    const val TITLE = "pending_title"
    const val BODY = "pending_body"

    // The notice set after a self-check that still reads pending.
    const val STILL_WAITING = "pending_stillWaiting"

    // The two actions: check again / sign out.
    const val RECHECK = "pending_recheck"
    /**
     * UNREACHABLE below borrows a login_ key, so ALL_KEYS lists only the five pending_ keys.
     */
    const val SIGN_OUT = "pending_signOut"

    // The notice shown when the server could not be reached during a self-check.
    const val UNREACHABLE = "login_error_unavailable"

    // The five keys of this view, in one place.
    val ALL_KEYS: List<String> = listOf(TITLE, BODY, RECHECK, SIGN_OUT, STILL_WAITING)
}
