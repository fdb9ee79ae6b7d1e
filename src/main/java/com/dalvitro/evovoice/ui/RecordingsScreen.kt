/*
 * Renders the recordings list from one RecordingsUi snapshot: a header with back and refresh,
 * removal and offline notices, then a body chosen by the list state. User actions leave through
 * callbacks. The only local state is the id awaiting delete confirmation, so a row's delete tap
 * opens a dialog and only confirming calls onServerRemove. Each row checks ui.localIds to decide
 * whether to show a play button, and checks ui.removingId to disable delete buttons.
 * recordingStatusKey turns server status strings into the copy keys used for status chips.
 */
package com.dalvitro.evovoice.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalvitro.evovoice.R
import com.dalvitro.evovoice.notice.NoticeFormat
import com.dalvitro.evovoice.notice.RecordingItem
import com.dalvitro.evovoice.notice.RecordingListState
import java.time.ZoneId

@Composable
fun RecordingsScreen(
    ui: RecordingsUi,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onOpen: (String) -> Unit,
    onPlay: (String) -> Unit,
    onServerRemove: (String) -> Unit = {},
    onProject: (String) -> Unit = {}
) {
    // Null means no dialog is open. A row's remove button sets it, and either dialog button clears
    // it; remember keeps it across recompositions.
    var confirmRemoveId by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().headerHeight().padding(headerPadding), verticalAlignment = Alignment.CenterVertically) {
            BackButton(onBack, copy("a11y_back")); Text(copy("recordings_title"), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            AppButton(copy("notices_refresh"), onRefresh, style = ButtonStyle.Quiet)
        }
        // An active removal outranks any earlier notice. removeNotice is itself a copy key, and
        // only "recordings_serverRemove_done" is shown as a non-error line; any other key is
        // flagged as an error.
        if (ui.removingId != null) StateLine(copy("recordings_serverRemove_removing"), false, Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
        else ui.removeNotice?.let { StateLine(copy(it), it != "recordings_serverRemove_done", Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) }
        // Checked apart from the list state, so cached items can appear together with the offline
        // banner.
        if (ui.stale) Text(copy("notices_offline"), Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), style = MaterialTheme.typography.bodyMedium)
        when (ui.state) {
            RecordingListState.LOADING -> LoadingState()
            RecordingListState.EMPTY -> EmptyState(R.drawable.ic_list, copy("recordings_empty"), copy("recordings_empty_detail"), Modifier.fillMaxSize())
            RecordingListState.ERROR -> Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { StateLine(copy("recordings_error"), true) }
            RecordingListState.OFFLINE -> Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { StateLine(copy("notices_offline_none"), true) }
            RecordingListState.SUCCESS -> LazyColumn(Modifier.fillMaxSize()) {
                // Keying by recordingId keeps each row's Compose state attached to its item when
                // the list changes; LazyColumn requires these keys to be unique.
                items(ui.items, key = { it.recordingId }) { item -> RecordingRow(item, ui, { onOpen(item.recordingId) }, { onPlay(item.recordingId) }, { confirmRemoveId = item.recordingId }, { onProject(item.recordingId) }) }
                // The partial footer comes after the last item, so it appears only once the user
                // scrolls to the end.
                if (ui.partial) item(key = "partial") { Text(copy("recordings_partial"), Modifier.fillMaxWidth().padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
    // Each button clears the id first so the dialog closes. Confirm then passes the id captured
    // when the dialog opened.
    confirmRemoveId?.let { id -> ConfirmDialog(copy("recordings_serverRemove_confirm"), copy("recordings_serverRemove_action"), { confirmRemoveId = null; onServerRemove(id) }, { confirmRemoveId = null }) }
}

@Composable private fun RecordingRow(item: RecordingItem, ui: RecordingsUi, onClick: () -> Unit, onPlay: () -> Unit, onRemove: () -> Unit, onProject: () -> Unit) {
    // Null for any status that recordingStatusKey does not know, which drops the chip and leaves
    // the status out of the spoken description.
    val status = recordingStatusKey(item.status)?.let { copy(it) }
    val local = ui.localIds.contains(item.recordingId)
    val created = NoticeFormat.dateTime(item.createdAtMillis, ui.zoneId)
    val duration = item.durationSec?.let { durationText(it) }
    // Null parts are dropped before joining, so a recording with no duration shows only its date
    // and has no stray separator.
    val metaText = listOfNotNull(created, duration).joinToString(" · ")
    // The row merges its descendants, so screen readers announce this single comma-separated
    // string instead of each Text.
    val description = listOfNotNull(item.fileName, created, duration, status).joinToString(", ")
    Row(Modifier.fillMaxWidth().heightIn(min = 72.dp), verticalAlignment = Alignment.CenterVertically) {
        // Only this inner Row is clickable, so taps on the play and delete icons reach their own
        // buttons rather than opening the item.
        Row(Modifier.weight(1f).clickable(onClick = onClick).padding(start = 16.dp, top = 10.dp, end = 4.dp, bottom = 10.dp)
            .semantics(mergeDescendants = true) { contentDescription = description },
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(item.fileName, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                if (metaText.isNotEmpty()) Text(metaText, style = MaterialTheme.typography.bodyMedium.copy(lineBreak = LineBreak.Paragraph), color = MaterialTheme.colorScheme.onSurfaceVariant)
                status?.let { StatusChip(it, item.isFailed, Modifier.padding(top = 2.dp), item.isDone) }
            }
        }
        if (local) {
            val playLabel = copy("local_play") + ", " + item.fileName
            // The file name in the label lets screen-reader users tell apart the identical play
            // buttons on different rows.
            IconButton(onPlay, Modifier.padding(end = 8.dp).size(touchTarget).semantics { contentDescription = playLabel }) {
                Icon(painterResource(R.drawable.ic_play), null)
            }
        }
        val removeLabel = copy("recordings_serverRemove_action") + ", " + item.fileName
        // Disabled on every row while any removal is running, so this screen never starts a second
        // removal in parallel.
        IconButton(onRemove, Modifier.padding(end = 8.dp).size(touchTarget).semantics { contentDescription = removeLabel }, enabled = ui.removingId == null) {
            Icon(painterResource(R.drawable.ic_delete), null, tint = MaterialTheme.colorScheme.error)
        }
    }
    // Shown only for finished recordings, below the row and above the divider.
    if (item.isDone) AppButton(copy("project_request_open"), onProject, Modifier.padding(start = 8.dp, bottom = 8.dp), style = ButtonStyle.Outlined)
    HorizontalDivider()
}

/**
 * Starting snapshot: loading, with no items, both flags false, and the device's default time zone
 * for formatting dates.
 */
fun emptyRecordingsUi(): RecordingsUi = RecordingsUi(RecordingListState.LOADING, emptyList(), false, false, ZoneId.systemDefault())
/**
 * Matching is exact, so unknown or differently cased values give null and the row shows no chip.
 */
fun recordingStatusKey(status: String): String? = when (status) { "done" -> "status_done"; "failed" -> "status_failed"; "queued" -> "status_queued"; "transcribing" -> "status_transcribing"; "uploading" -> "status_uploading"; else -> null }
