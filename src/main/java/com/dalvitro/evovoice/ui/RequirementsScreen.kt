@file:OptIn(ExperimentalLayoutApi::class)

package com.dalvitro.evovoice.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.dalvitro.evovoice.requirements.ExportLabels
import com.dalvitro.evovoice.requirements.ItemKind
import com.dalvitro.evovoice.requirements.ItemState
import com.dalvitro.evovoice.requirements.LinkStatus
import com.dalvitro.evovoice.requirements.ListState
import com.dalvitro.evovoice.requirements.PermitStatus
import com.dalvitro.evovoice.requirements.PickerState
import com.dalvitro.evovoice.requirements.ReqItem
import com.dalvitro.evovoice.requirements.ReqView
import com.dalvitro.evovoice.requirements.RequirementsController
import com.dalvitro.evovoice.requirements.RequirementsCopy as C
import com.dalvitro.evovoice.requirements.RequirementsExport
import com.dalvitro.evovoice.requirements.RequirementsUi
import com.dalvitro.evovoice.requirements.SetState
import com.dalvitro.evovoice.tryOpenBrowser
import java.time.ZoneId
import kotlinx.coroutines.delay

/** A string resource by name, formatted; empty when there is none (as [copy], but usable outside composition). */
private fun Context.text(key: String, vararg args: Any): String {
    val id = resources.getIdentifier(key, "string", packageName)
    return if (id == 0) "" else getString(id, *args)
}

/** The Requirement Assistant: set list, a set's items, questions and versions, the permit bar and the picker. */
@Composable
fun RequirementsScreen(
    controller: RequirementsController,
    onBack: () -> Unit,
    onPlay: (recordingId: String, seconds: Double) -> Unit,
) {
    val ctx = LocalContext.current
    BackHandler { if (!controller.back()) onBack() }
    // Nothing else drives the set and permit polls while this screen is shown.
    LaunchedEffect(controller) {
        while (true) {
            delay(1_000)
            controller.tick()
        }
    }
    val ui = controller.ui
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = { if (!controller.back()) onBack() }) { Text(ctx.text(C.VERSIONS_BACK)) }
        Text(ui?.setName ?: ctx.text(C.TITLE), style = MaterialTheme.typography.titleLarge)
        if (ui == null || ui.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (ui == null) return@Column
        ui.notice?.let { Text(ctx.text(it), color = MaterialTheme.colorScheme.error) }
        when (ui.view) {
            ReqView.SETS -> SetList(ui, controller, ctx)
            ReqView.VERSIONS -> Versions(ui, controller, ctx, onPlay)
            else -> SetDetail(ui, controller, ctx, onPlay)
        }
    }
    ui?.picker?.let { picker ->
        AlertDialog(
            onDismissRequest = { controller.closePicker() },
            title = { Text(ctx.text(C.ADD_REC_TITLE)) },
            text = {
                Column {
                    when (picker.state) {
                        PickerState.LOADING -> LinearProgressIndicator(Modifier.fillMaxWidth())
                        PickerState.EMPTY -> Text(ctx.text(C.ADD_REC_NONE))
                        PickerState.FAILED -> Text(ctx.text(C.FAILED))
                        PickerState.OFFLINE -> Text(ctx.text(C.OFFLINE))
                        PickerState.READY -> picker.choices.forEach { choice ->
                            TextButton(onClick = { controller.addRecording(choice.recordingId) }) {
                                Text(choice.fileName + " · " + ctx.text(C.ADD_REC_PICK))
                            }
                        }
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { controller.closePicker() }) { Text(ctx.text(C.VERSIONS_BACK)) } },
        )
    }
}

@Composable
private fun SetList(ui: RequirementsUi, controller: RequirementsController, ctx: Context) {
    var name by remember { mutableStateOf("") }
    var removing by remember { mutableStateOf<String?>(null) }
    Text(ctx.text(if (ui.addRecordingId != null) C.ADD_TO_TITLE else C.SETS_TITLE))
    if (ui.addRecordingId != null) Text(ctx.text(C.ADD_TO_HINT))
    when (ui.listState) {
        ListState.LOADING -> LinearProgressIndicator(Modifier.fillMaxWidth())
        ListState.FAILED, ListState.OFFLINE -> {
            Text(ctx.text(if (ui.listState == ListState.OFFLINE) C.OFFLINE else C.FAILED))
            TextButton(onClick = { controller.refreshList() }) { Text(ctx.text(C.RECHECK)) }
        }
        ListState.READY -> if (ui.sets.isEmpty()) Text(ctx.text(C.SETS_NONE))
    }
    Text(ctx.text(C.SETS_NEW))
    OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), placeholder = { Text(ctx.text(C.SETS_NAME_HINT)) })
    TextButton(onClick = { controller.createSet(name); name = "" }, enabled = name.isNotBlank() && !ui.busy) {
        Text(ctx.text(C.SETS_CREATE))
    }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        items(ui.sets, key = { it.id }) { set ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp)) {
                    Text(set.name, style = MaterialTheme.typography.titleMedium)
                    Text(ctx.text(C.SETS_COUNTS, set.recordingCount, set.itemCount))
                    FlowRow {
                        TextButton(onClick = { controller.chooseSet(set.id) }, enabled = !ui.busy) {
                            Text(ctx.text(if (ui.addRecordingId != null) C.ADD_TO_HERE else C.SETS_OPEN))
                        }
                        TextButton(onClick = { removing = set.id }, enabled = !ui.busy) { Text(ctx.text(C.SETS_REMOVE)) }
                    }
                }
            }
        }
    }
    removing?.let { id ->
        Confirm(ctx.text(C.SETS_REMOVE_CONFIRM), ctx.text(C.SETS_REMOVE), ctx, { removing = null }) {
            controller.deleteSet(id)
        }
    }
}

@Composable
private fun Confirm(message: String, action: String, ctx: Context, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        text = { Text(message) },
        confirmButton = { TextButton(onClick = { onConfirm(); onDismiss() }) { Text(action) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(ctx.text(C.VERSIONS_BACK)) } },
    )
}

/** The export labels, from the RequirementsCopy keys; speakers by the names resolved for their items. */
private fun labels(ctx: Context, ui: RequirementsUi): ExportLabels {
    val named = ui.items.mapNotNull { i -> i.speaker?.let { s -> ui.names[i.id]?.let { s to it } } }.toMap()
    return ExportLabels(
        kind = { ctx.text(kindKey(it)) },
        state = { ctx.text(stateKey(it)) },
        speaker = { s -> s?.let { named[it] ?: it }.orEmpty() },
        questionLine = { ctx.text(C.QUESTIONS_LINE, it) },
        questionsTitle = ctx.text(C.QUESTIONS_TITLE),
        customerTitle = { ctx.text(C.CUSTOMER_TITLE, it) },
        customerName = { ctx.text(C.CUSTOMER_NAME, it) },
        customerDate = { ctx.text(C.CUSTOMER_DATE, it) },
        customerIntro = ctx.text(C.CUSTOMER_INTRO),
    )
}

private fun kindKey(k: ItemKind) = when (k) {
    ItemKind.FEATURE -> C.KIND_FEATURE
    ItemKind.CHANGE -> C.KIND_CHANGE
    ItemKind.QUESTION -> C.KIND_QUESTION
    ItemKind.TODO -> C.KIND_TODO
    ItemKind.OTHER -> C.KIND_OTHER
}

private fun stateKey(s: ItemState) = when (s) {
    ItemState.PROPOSED -> C.STATE_PROPOSED
    ItemState.CONFIRMED -> C.STATE_CONFIRMED
    ItemState.REVISED -> C.STATE_REVISED
    ItemState.DROPPED -> C.STATE_DROPPED
}

private fun share(ctx: Context, text: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    runCatching { ctx.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

@Composable
private fun ExportRow(ctx: Context, text: () -> String?) {
    val clipboard = LocalClipboardManager.current
    var copied by remember { mutableStateOf(false) }
    FlowRow {
        TextButton(onClick = { text()?.let { clipboard.setText(AnnotatedString(it)); copied = true } }) { Text(ctx.text(C.COPY)) }
        TextButton(onClick = { text()?.let { share(ctx, it) } }) { Text(ctx.text(C.SHARE)) }
        if (copied) Text(ctx.text(C.COPIED))
    }
}

@Composable
private fun SetDetail(ui: RequirementsUi, controller: RequirementsController, ctx: Context, onPlay: (String, Double) -> Unit) {
    TabRow(selectedTabIndex = if (ui.view == ReqView.QUESTIONS) 1 else 0) {
        Tab(ui.view == ReqView.ITEMS, { controller.show(ReqView.ITEMS) }, text = { Text(ctx.text(C.TAB_ALL)) })
        Tab(ui.view == ReqView.QUESTIONS, { controller.show(ReqView.QUESTIONS) }, text = { Text(ctx.text(C.TAB_QUESTIONS)) })
        Tab(false, { controller.show(ReqView.VERSIONS) }, text = { Text(ctx.text(C.VERSIONS_SHOW)) })
    }
    when (ui.setState) {
        SetState.LOADING -> LinearProgressIndicator(Modifier.fillMaxWidth())
        SetState.POLLING -> Text(ctx.text(if (ui.stalled) C.WAITING_LONG else C.WAITING))
        SetState.FAILED -> Text(ctx.text(C.FAILED))
        SetState.OFFLINE -> Text(ctx.text(C.OFFLINE))
        SetState.NOT_FOUND -> Text(ctx.text(C.NOT_FOUND))
        else -> {}
    }
    if (ui.inlineError) Text(ctx.text(C.INLINE_ERROR))
    if (ui.stalled || ui.inlineError || ui.setState == SetState.FAILED || ui.setState == SetState.OFFLINE) {
        TextButton(onClick = { controller.recheck() }) { Text(ctx.text(C.RECHECK)) }
    }
    val questions = ui.view == ReqView.QUESTIONS
    val shown = if (questions) RequirementsExport.questions(ui.items) else RequirementsExport.ordered(ui.items)
    val labels = labels(ctx, ui)
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (!questions) item { Links(ui, controller, ctx) }
        item { PermitBar(ui, controller, ctx) }
        item {
            ExportRow(ctx) {
                if (questions) RequirementsExport.questionsText(ui.items, labels) else RequirementsExport.itemsText(ui.items, labels)
            }
        }
        if (questions && shown.isEmpty()) item { Text(ctx.text(C.QUESTIONS_EMPTY)) }
        if (!questions && shown.isEmpty() && ui.setState == SetState.READY) item { Text(ctx.text(C.EMPTY)) }
        items(shown, key = { it.id }) { Item(it, ui, controller, ctx, onPlay, editable = true) }
    }
}

@Composable
private fun Links(ui: RequirementsUi, controller: RequirementsController, ctx: Context) {
    Column {
        Text(ctx.text(C.LINK_TITLE), style = MaterialTheme.typography.titleSmall)
        ui.links.forEachIndexed { n, link ->
            FlowRow {
                Text(ctx.text(C.LINK_LABEL, n + 1) + " · " + ctx.text(
                    when (link.status) {
                        LinkStatus.PENDING -> C.LINK_STATUS_PENDING
                        LinkStatus.PROCESSING -> C.LINK_STATUS_PROCESSING
                        LinkStatus.DONE -> C.LINK_STATUS_DONE
                        LinkStatus.FAILED -> C.LINK_STATUS_FAILED
                    },
                ))
                if (link.status == LinkStatus.FAILED) {
                    TextButton(onClick = { controller.retryLink(link.recordingId) }) { Text(ctx.text(C.LINK_RETRY)) }
                }
            }
        }
        TextButton(onClick = { controller.openPicker() }, enabled = !ui.busy) { Text(ctx.text(C.ADD_REC_ACTION)) }
        val latest = ui.latestVersion
        Text(if (latest != null) ctx.text(C.VERSION_LINE, latest.number) else ctx.text(C.VERSION_NONE))
        Text(ctx.text(C.FIX_HINT))
        TextButton(onClick = { controller.fixVersion() }, enabled = !ui.busy) { Text(ctx.text(C.FIX_ACTION)) }
        if (latest != null) {
            Text(ctx.text(C.CUSTOMER_ACTION))
            ExportRow(ctx) {
                RequirementsExport.customerText(ui.setName.orEmpty(), latest, labels(ctx, ui), ZoneId.systemDefault())
            }
        }
    }
}

@Composable
private fun PermitBar(ui: RequirementsUi, controller: RequirementsController, ctx: Context) {
    val p = ui.permit
    var confirming by remember { mutableStateOf(false) }
    Column {
        Text(ctx.text(C.PERMIT_TITLE), style = MaterialTheme.typography.titleSmall)
        p.status?.let {
            Text(ctx.text(
                when (it) {
                    PermitStatus.PENDING -> C.PERMIT_STATUS_WAITING
                    PermitStatus.PROCESSING -> C.PERMIT_STATUS_BUILDING
                    PermitStatus.DONE -> C.PERMIT_STATUS_DONE
                    PermitStatus.FAILED -> C.PERMIT_STATUS_FAILED
                    PermitStatus.CANCELED -> C.PERMIT_STATUS_CANCELLED
                    PermitStatus.CHECKING -> C.PERMIT_STATUS_CHECKING
                },
            ))
        }
        p.note?.let { Text(it) }
        if (p.needsRegrant) Text(ctx.text(C.PERMIT_REGRANT))
        FlowRow {
            if (p.showGrant) {
                TextButton(onClick = { confirming = true }, enabled = !ui.permitSending) { Text(ctx.text(C.PERMIT_ACTION)) }
            }
            if (p.showCancel) TextButton(onClick = { controller.cancelPermit() }) { Text(ctx.text(C.PERMIT_CANCEL)) }
            p.link?.let { link ->
                TextButton(onClick = { tryOpenBrowser(link) { ctx.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } }) {
                    Text(ctx.text(C.PERMIT_OPEN_LINK))
                }
            }
            if (ui.permitKnown) TextButton(onClick = { controller.recheckPermit() }) { Text(ctx.text(C.RECHECK)) }
        }
    }
    if (confirming) {
        Confirm(ctx.text(C.PERMIT_CONFIRM), ctx.text(C.PERMIT_CONFIRM_ACTION), ctx, { confirming = false }) {
            controller.grantPermit()
        }
    }
}

@Composable
private fun Item(
    item: ReqItem,
    ui: RequirementsUi,
    controller: RequirementsController,
    ctx: Context,
    onPlay: (String, Double) -> Unit,
    editable: Boolean,
) {
    var editing by remember { mutableStateOf<String?>(null) }
    var removing by remember { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp)) {
            Text(ctx.text(kindKey(item.kind)) + " · " + ctx.text(stateKey(item.state)))
            Text(item.content, style = MaterialTheme.typography.bodyLarge)
            (ui.names[item.id] ?: item.speaker)?.let { Text(it, style = MaterialTheme.typography.labelMedium) }
            FlowRow {
                item.evidences.forEach { e ->
                    val sec = e.seconds
                    TextButton(
                        onClick = { if (sec != null) onPlay(e.recordingId, sec) },
                        enabled = sec != null && e.recordingId in ui.playable,
                        modifier = Modifier.semantics { contentDescription = ctx.text(C.TIME_A11Y, e.at) },
                    ) { Text("[${e.at}]") }
                }
            }
            item.openQuestion?.let { Text(ctx.text(C.OPEN_QUESTION_LABEL) + " " + it) }
            item.priorityHint?.let { Text(ctx.text(C.PRIORITY_LABEL) + " " + it) }
            if (!editable) return@Column
            item.revision?.let { r ->
                Text(ctx.text(C.REVISION_LABEL) + " " + r.content)
                FlowRow {
                    TextButton(onClick = { controller.acceptRevision(item.id, true) }) { Text(ctx.text(C.REVISION_ACCEPT)) }
                    TextButton(onClick = { controller.acceptRevision(item.id, false) }) { Text(ctx.text(C.REVISION_REJECT)) }
                }
            }
            FlowRow {
                when (item.state) {
                    ItemState.CONFIRMED -> TextButton(onClick = { controller.unconfirm(item.id) }) { Text(ctx.text(C.ACTION_UNCONFIRM)) }
                    ItemState.DROPPED -> TextButton(onClick = { controller.restore(item.id) }) { Text(ctx.text(C.ACTION_RESTORE)) }
                    else -> TextButton(onClick = { controller.confirm(item.id) }) { Text(ctx.text(C.ACTION_CONFIRM)) }
                }
                if (item.state != ItemState.DROPPED) {
                    TextButton(onClick = { editing = item.content }) { Text(ctx.text(C.ACTION_EDIT)) }
                    TextButton(onClick = { removing = true }) { Text(ctx.text(C.ACTION_REMOVE)) }
                }
            }
        }
    }
    editing?.let { draft ->
        AlertDialog(
            onDismissRequest = { editing = null },
            title = { Text(ctx.text(C.EDIT_TITLE)) },
            text = { OutlinedTextField(draft, { editing = it }, placeholder = { Text(ctx.text(C.EDIT_HINT)) }) },
            confirmButton = {
                TextButton(onClick = { controller.edit(item.id, draft); editing = null }, enabled = draft.isNotBlank()) {
                    Text(ctx.text(C.EDIT_SAVE))
                }
            },
            dismissButton = { TextButton(onClick = { editing = null }) { Text(ctx.text(C.VERSIONS_BACK)) } },
        )
    }
    if (removing) Confirm(ctx.text(C.REMOVE_CONFIRM), ctx.text(C.ACTION_REMOVE), ctx, { removing = false }) { controller.drop(item.id) }
}

@Composable
private fun Versions(ui: RequirementsUi, controller: RequirementsController, ctx: Context, onPlay: (String, Double) -> Unit) {
    val viewed = ui.viewedVersion
    Text(ctx.text(C.VERSIONS_TITLE), style = MaterialTheme.typography.titleMedium)
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (viewed == null) {
            if (ui.versions.isEmpty()) item { Text(ctx.text(C.VERSION_NONE)) }
            items(ui.versions.sortedByDescending { it.number }, key = { it.number }) { v ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(12.dp)) {
                        Text(ctx.text(C.VERSION_TITLE, v.number))
                        v.confirmedBy?.let { Text(ctx.text(C.VERSION_BY, it)) }
                        Text(ctx.text(C.VERSIONS_ITEMS, v.itemCount))
                        TextButton(onClick = { controller.openVersion(v.number) }) { Text(ctx.text(C.VERSIONS_OPEN)) }
                    }
                }
            }
        } else {
            item {
                Text(ctx.text(C.VERSION_TITLE, viewed.number))
                Text(ctx.text(C.VERSIONS_FIXED_HINT))
                TextButton(onClick = { controller.back() }) { Text(ctx.text(C.VERSIONS_BACK)) }
            }
            items(RequirementsExport.ordered(viewed.items), key = { it.id }) { Item(it, ui, controller, ctx, onPlay, editable = false) }
        }
    }
}
