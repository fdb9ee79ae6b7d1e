/*
 * Draws the waiting-for-approval screen from an immutable state value and two callbacks. The
 * screen shows a title and body, an optional outcome line, a recheck button and a sign-out button.
 * The caller flips checking while a recheck runs and sets notice to the copy key of its result,
 * then calls the screen again.
 */
package com.dalvitro.evovoice.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The approval-waiting view's state: a self-check running, and the copy key of its outcome. */
data class AccountPendingUi(val checking: Boolean = false, val notice: String? = null)

/** Shown instead of the app while the account waits for approval: check again, or sign out. */
@Composable
fun AccountPendingScreen(ui: AccountPendingUi, onRecheck: () -> Unit, onSignOut: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    ) {
        Text(copy(AccountPendingCopy.TITLE), style = MaterialTheme.typography.headlineSmall)
        Text(copy(AccountPendingCopy.BODY), style = MaterialTheme.typography.bodyLarge)
        // notice is a copy key, not display text; only the unreachable outcome takes the error
        // colour, and null shows no line.
        ui.notice?.let { StateLine(copy(it), error = it == AccountPendingCopy.UNREACHABLE) }
        // Whether recheck is enabled comes from pendingRecheckEnabled. The busy flag only swaps
        // the icon for a spinner and does not itself disable the button.
        AppButton(
            copy(AccountPendingCopy.RECHECK),
            onRecheck,
            Modifier.fillMaxWidth(),
            enabled = pendingRecheckEnabled(ui),
            busy = ui.checking,
        )
        // Sign-out carries no enabled or busy condition, so it stays available while a check runs.
        AppButton(copy(AccountPendingCopy.SIGN_OUT), onSignOut, Modifier.fillMaxWidth(), style = ButtonStyle.Outlined)
    }
}
