package com.dalvitro.evovoice.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dalvitro.evovoice.R
import com.dalvitro.evovoice.live.LiveCopy
import com.dalvitro.evovoice.live.LiveLimits
import com.dalvitro.evovoice.live.LivePhase
import com.dalvitro.evovoice.live.LiveUi
import com.dalvitro.evovoice.live.SummaryStatus

/**
 * The live session: progress while recording and sending, the running transcript, and once
 * finished the summary with its action items. Every [LivePhase] has its heading; the actions shown
 * follow [LiveUi.canStop], [LiveUi.canLeave] and the phase.
 */
@Composable
fun LiveScreen(
    ui: LiveUi,
    onLeave: () -> Unit,
    onStop: () -> Unit,
    onLeaveUnsent: () -> Unit,
    onViewRecording: () -> Unit,
    onRefreshSummary: () -> Unit,
    onRestart: () -> Unit,
) {
    val active = ui.phase == LivePhase.RECORDING || ui.phase == LivePhase.FINISHING || ui.phase == LivePhase.RECOVERING
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(copy(LiveCopy.TITLE), style = MaterialTheme.typography.titleLarge)
        val heading = when (ui.phase) {
            LivePhase.IDLE, LivePhase.START_FAILED -> null
            LivePhase.STARTING -> LiveCopy.STARTING
            LivePhase.RECORDING -> LiveCopy.IN_PROGRESS
            LivePhase.FINISHING -> LiveCopy.STOPPING
            LivePhase.RECOVERING -> LiveCopy.RECOVERING
            LivePhase.FINISHED -> LiveCopy.FINISHED
        }
        heading?.let {
            Text(
                copy(it),
                style = MaterialTheme.typography.headlineSmall,
                color = if (ui.phase == LivePhase.RECORDING) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            )
        }
        if (ui.phase == LivePhase.RECORDING) Text(copy(LiveCopy.DETAIL))
        if (ui.phase == LivePhase.FINISHED) {
            Text(copy(LiveCopy.FINISHED_DETAIL))
            if (ui.missing > 0) Text(copy(LiveCopy.FINISHED_MISSING, ui.missing))
        }
        // The notice: why a start failed, a link trouble being retried, or why the session ended.
        LiveCopy.noticeKey(ui.notice)?.let { StateLine(copy(it), error = true) }
        if (ui.phase == LivePhase.STARTING || ui.waiting && !active) LinearProgressIndicator(Modifier.fillMaxWidth())

        if (active || ui.phase == LivePhase.FINISHED) {
            val timer = formatTimer(ui.elapsedSec)
            Text(
                timer,
                Modifier.fillMaxWidth().semantics { contentDescription = timer },
                style = MaterialTheme.typography.displayMedium,
                textAlign = TextAlign.Center,
            )
        }
        if (active) {
            Text(copy(LiveCopy.PROGRESS, ui.sent, ui.made))
            if (ui.pending > 0) Text(copy(LiveCopy.PENDING, ui.pending))
        }
        val limit = when (ui.limit) {
            LiveLimits.State.OK -> null
            LiveLimits.State.NEAR_TIME -> copy(LiveCopy.LIMIT_TIME, ui.minutesLeft)
            LiveLimits.State.NEAR_SEGMENTS -> copy(LiveCopy.LIMIT_COUNT, (LiveLimits.MAX_SEGMENTS - ui.made).coerceAtLeast(0))
            LiveLimits.State.REACHED -> copy(LiveCopy.LIMIT_REACHED)
        }
        limit?.let { StateLine(it, error = true) }

        if (ui.canStop) {
            AppButton(copy(LiveCopy.STOP), onStop, Modifier.fillMaxWidth(), ButtonStyle.Danger, icon = R.drawable.ic_stop)
        }
        if (ui.canLeave) {
            Text(copy(LiveCopy.LEAVE_HINT))
            AppButton(copy(LiveCopy.LEAVE), onLeaveUnsent, Modifier.fillMaxWidth(), ButtonStyle.Outlined)
        }
        if (ui.phase == LivePhase.FINISHED && ui.recordingId != null) {
            AppButton(copy(LiveCopy.VIEW_RECORDING), onViewRecording, Modifier.fillMaxWidth())
        }
        if (ui.phase == LivePhase.START_FAILED || ui.phase == LivePhase.IDLE) {
            AppButton(copy(LiveCopy.HOME_ENTRY), onRestart, Modifier.fillMaxWidth(), icon = R.drawable.ic_mic)
        }

        if (ui.summary.visible) LiveSummaryPanel(ui, onRefreshSummary)

        if (ui.phase != LivePhase.STARTING && ui.phase != LivePhase.START_FAILED && ui.phase != LivePhase.IDLE) {
            Text(copy(LiveCopy.TRANSCRIPT_TITLE), style = MaterialTheme.typography.titleMedium)
            if (ui.lines.isEmpty()) Text(copy(LiveCopy.TRANSCRIPT_EMPTY))
            ui.lines.forEach { line ->
                if (line.tentative) {
                    Text("${line.text} · ${copy(LiveCopy.TENTATIVE)}", fontStyle = FontStyle.Italic)
                } else {
                    Text(line.text)
                }
            }
        }
        // Leaving is offered once nothing is being recorded or sent.
        if (!active && ui.phase != LivePhase.STARTING) {
            AppButton(copy(LiveCopy.HOME), onLeave, Modifier.fillMaxWidth(), ButtonStyle.Quiet, icon = R.drawable.ic_home)
        }
    }
}

@Composable
private fun LiveSummaryPanel(ui: LiveUi, onRefresh: () -> Unit) {
    val summary = ui.summary
    Text(copy(LiveCopy.SUMMARY_TITLE), style = MaterialTheme.typography.titleMedium)
    when (summary.status) {
        SummaryStatus.FAILED -> StateLine(copy(LiveCopy.SUMMARY_FAILED), error = true)
        SummaryStatus.DONE -> summary.text?.let { Text(it) }
        SummaryStatus.NONE, SummaryStatus.PENDING -> {
            Text(copy(if (summary.longWait) LiveCopy.SUMMARY_LONG_WAIT else LiveCopy.SUMMARY_PENDING))
            if (!summary.longWait) LinearProgressIndicator(Modifier.fillMaxWidth())
            AppButton(copy(LiveCopy.SUMMARY_REFRESH), onRefresh, style = ButtonStyle.Outlined, compact = true)
        }
    }
    if (summary.items.isNotEmpty()) {
        Text(copy(LiveCopy.SUMMARY_ACTIONS), style = MaterialTheme.typography.titleSmall)
        summary.items.forEach { item ->
            Column(Modifier.padding(start = 8.dp)) {
                Text("• ${item.text}")
                item.owner?.let { Text(copy(LiveCopy.SUMMARY_OWNER, it), style = MaterialTheme.typography.bodySmall) }
                item.due?.let { Text(copy(LiveCopy.SUMMARY_DUE, it), style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
}
