/*
 * Renders a feedback form from the given FeedbackUi state and reports each user action through a
 * callback, holding no state of its own except the scroll position. Choosing a kind, editing text
 * and tapping send only call onKind, onText and onSend, so the caller must update the draft and
 * pass new state back. While ui.sending is true, all inputs and the send button are disabled. The
 * status line shows either sending progress or the outcome keyed by ui.resultKey.
 */
package com.dalvitro.evovoice.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalvitro.evovoice.feedback.FeedbackKind
import com.dalvitro.evovoice.feedback.FeedbackLimits

@Composable
fun FeedbackScreen(
    ui: FeedbackUi,
    onBack: () -> Unit,
    onKind: (FeedbackKind) -> Unit,
    onText: (String) -> Unit,
    onSend: () -> Unit,
) {
    // The header row sits inside the scrolling column, so it scrolls away with the form rather
    // than staying pinned.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            Modifier.fillMaxWidth().headerHeight()
                .padding(headerPadding),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BackButton(onBack, copy("a11y_back"))
            Text(
                copy("feedback_title"),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
            )
        }
        Column(
            Modifier.padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The chips act as a single choice because each one's selection is derived from
            // draft.kind, and clicking only reports that kind to the caller.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = ui.draft.kind == FeedbackKind.BUG,
                    onClick = { onKind(FeedbackKind.BUG) },
                    label = { Text(copy("feedback_kind_bug")) },
                    enabled = !ui.sending,
                )
                FilterChip(
                    selected = ui.draft.kind == FeedbackKind.IMPROVEMENT,
                    onClick = { onKind(FeedbackKind.IMPROVEMENT) },
                    label = { Text(copy("feedback_kind_improvement")) },
                    enabled = !ui.sending,
                )
            }
            // Text is cut to FeedbackLimits.TEXT_MAX before it reaches onText, so a paste past the
            // limit reports only its first TEXT_MAX characters.
            OutlinedTextField(
                value = ui.draft.text,
                onValueChange = { onText(it.take(FeedbackLimits.TEXT_MAX)) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp),
                enabled = !ui.sending,
                label = { Text(copy("feedback_text_label")) },
                supportingText = { Text(copy("feedback_text_hint")) },
                minLines = 5,
                shape = multiLineInputShape,
            )
            Text(
                copy("feedback_diagnostics"),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Sending takes precedence, so a previous result stays hidden until sending ends.
            if (ui.sending) {
                StateLine(copy("feedback_sending"), error = false)
            } else {
                // resultKey is a copy key; a null key shows nothing, and any key other than
                // "feedback_sent" is styled as an error.
                ui.resultKey?.let { StateLine(copy(it), error = it != "feedback_sent") }
            }
            // Both conditions must hold, so the button stays disabled while a send is still
            // pending.
            AppButton(
                copy("feedback_send"),
                onSend,
                enabled = ui.draft.canSend && !ui.sending,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
