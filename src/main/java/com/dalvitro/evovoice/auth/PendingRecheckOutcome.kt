package com.dalvitro.evovoice.auth

/**
 * Outcome of rechecking a pending account. Without a successful refresh, remaining tokens mean the
 * server could not be reached and none mean a new sign-in; after a refresh, the approval decides.
 */
fun pendingRecheckOutcome(
    refreshed: Boolean,
    tokensRemain: Boolean,
    approval: AccountApproval,
): PendingRecheck = when {
    // This must come before the plain failed-refresh case. After a refresh, only PENDING holds the
    // account; APPROVED and UNKNOWN both give ENTER.
    !refreshed && !tokensRemain -> PendingRecheck.SIGN_IN_AGAIN
    !refreshed -> PendingRecheck.SERVER_UNREACHABLE
    approval == AccountApproval.PENDING -> PendingRecheck.STILL_PENDING
    else -> PendingRecheck.ENTER
}
