package com.dalvitro.evovoice.ui

import com.dalvitro.evovoice.auth.PendingRecheck

// The approval-waiting view's pure logic.

// The waiting view shows only once the startup restore is resolved, for a
// signed-in account that is pending.
fun accountPendingVisible(restoring: Boolean, signedIn: Boolean, pending: Boolean): Boolean =
    !restoring && signedIn && pending

// The copy key the waiting view shows after a self-check outcome, or null
// when nothing renders.
fun pendingNoticeKey(outcome: PendingRecheck): String? = when (outcome) {
    // A self-check that still reads pending shows the still-waiting notice.
    PendingRecheck.STILL_PENDING -> AccountPendingCopy.STILL_WAITING
    PendingRecheck.SERVER_UNREACHABLE -> AccountPendingCopy.UNREACHABLE
    // These outcomes render no notice. A new PendingRecheck value fails to compile here until it
    // is mapped.
    PendingRecheck.ENTER, PendingRecheck.SIGN_IN_AGAIN -> null
}

// The check-again button is enabled exactly when no check is running.
fun pendingRecheckEnabled(ui: AccountPendingUi): Boolean = !ui.checking
