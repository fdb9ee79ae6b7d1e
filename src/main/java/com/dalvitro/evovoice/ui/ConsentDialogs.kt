/*
 * Two Material 3 confirmation dialogs that report the user's choice only through the callbacks
 * passed in. ConsentTermsDialog shows consent text looked up by key through copy() in a scrolling
 * column, and keeps a local checked flag that a toggleable row flips and that the agree button
 * reads. ParticipantsDialog has no state and shows a message and a yes label from the caller. In
 * both dialogs a back press or a tap outside goes to onCancel.
 */
package com.dalvitro.evovoice.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

/** Consent terms dialog; the agree button is enabled only once the checkbox is ticked. */
@Composable
fun ConsentTermsDialog(onAgree: () -> Unit, onCancel: () -> Unit) {
    // Held with remember, so it starts false each time the dialog enters composition, and
    // reopening the dialog asks for the tick again.
    var checked by remember { mutableStateOf(false) }
    // Dismissing the dialog is treated as cancel, so agreeing is only possible through the enabled
    // confirm button.
    AlertDialog(
        onDismissRequest = onCancel,
        icon = { Icon(Icons.Default.Info, null) },
        title = { Text(copy("consent_title")) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(copy("consent_intro"), style = MaterialTheme.typography.bodyMedium)
                // Each key becomes its own paragraph, shown in the order of this list and spaced
                // 10dp apart.
                listOf(
                    "consent_collect", "consent_purpose", "consent_live", "consent_project",
                    "consent_keep", "consent_where", "consent_noTraining", "consent_others",
                    "consent_refuse",
                ).forEach {
                    Text(copy(it), style = MaterialTheme.typography.bodyMedium)
                }
                // The minimum height keeps the whole row at least touchTarget tall, so it stays
                // easy to tap.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = touchTarget)
                        .toggleable(
                            value = checked,
                            role = Role.Checkbox,
                            onValueChange = { checked = it },
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A null handler leaves clicks to the row's toggleable, so one tap flips the
                    // state once and accessibility services see a single checkbox node.
                    Checkbox(checked = checked, onCheckedChange = null)
                    // The weight gives the label the width left after the checkbox, so long text
                    // wraps.
                    Text(copy("consent_check"), Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onAgree, enabled = checked) { Text(copy("consent_agree")) }
        },
        dismissButton = {
            TextButton(onClick = onCancel) { Text(copy("notices_cancel")) }
        },
    )
}

/**
 * Shows the caller's message under a warning icon with no title; tapping yes calls onYes directly,
 * with no extra confirmation step.
 */
@Composable
fun ParticipantsDialog(
    message: String,
    yesLabel: String,
    onYes: () -> Unit,
    onCancel: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onCancel,
        icon = { Icon(Icons.Default.Warning, null) },
        title = null,
        text = { Text(message, style = MaterialTheme.typography.bodyLarge) },
        confirmButton = { TextButton(onClick = onYes) { Text(yesLabel) } },
        dismissButton = { TextButton(onClick = onCancel) { Text(copy("notices_cancel")) } },
    )
}
