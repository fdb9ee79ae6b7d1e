/*
 * Renders the Compose screens of one recording-or-upload flow: a home screen with recording, file
 * picking and live mode, a progress screen for one session, a confirmation form for a picked file,
 * and a summary once an upload is queued. Each screen reads a prepared model (HomeModel,
 * SessionUi, FormUi or plain values) and sends every user action back through callbacks, so the
 * caller owns navigation and state changes. All visible text comes from copy() with a key. Several
 * controls pair a visible label with a contentDescription so a screen reader hears one name.
 */
package com.dalvitro.evovoice.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dalvitro.evovoice.R
import com.dalvitro.evovoice.session.FormState
import com.dalvitro.evovoice.session.HomeModel
import com.dalvitro.evovoice.session.SessionState
import com.dalvitro.evovoice.session.UiCopy
import com.dalvitro.evovoice.update.UpdateBanner
import com.dalvitro.evovoice.upload.UploadError

/**
 * The flags on model decide which microphone notices, buttons and tiles appear. The screen adds
 * its own logic only for live mode, where a null onLive together with liveUnavailable chooses
 * between the live button and the unavailable note. The banner parameters default to no update and
 * no-op actions, so callers without update support can omit them.
 */
@Composable
fun HomeScreen(
    model: HomeModel,
    onStart: () -> Unit,
    onPickFile: () -> Unit,
    onAllowMic: () -> Unit,
    onOpenSettings: () -> Unit,
    badgeText: String?,
    badgeCount: Int,
    onOpenNotices: () -> Unit,
    banner: UpdateBanner = UpdateBanner.None,
    onBannerInstall: () -> Unit = {},
    onBannerLater: () -> Unit = {},
    onLive: (() -> Unit)? = null,
    liveUnavailable: Boolean = false,
) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Header: the title and the Notices button.
        Row(
            modifier = Modifier.fillMaxWidth().headerHeight(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(copy("home_title"), style = MaterialTheme.typography.titleLarge)
            // The badge is decoration; the button carries the spoken name.
            val a11y =
                if (badgeCount > 0) {
                    // For example, with badgeCount 3 the spoken name is built from badge_a11y and
                    // 3. The visible badge shows badgeText, a separate parameter, so the spoken
                    // count and the drawn badge come from two inputs.
                    copy("badge_a11y", badgeCount)
                } else {
                    copy("a11y_notices")
                }
            // The button is sized to touchTarget rather than to the icon. The semantics modifier
            // puts the single spoken name on the button itself.
            IconButton(
                onClick = onOpenNotices,
                modifier = Modifier.size(touchTarget).semantics { contentDescription = a11y },
            ) {
                // Clearing semantics here hides both the badge text and the bell from
                // accessibility. The button then reads only its a11y name, once.
                BadgedBox(
                    badge = { if (badgeText != null) Badge { Text(badgeText) } },
                    modifier = Modifier.clearAndSetSemantics {},
                ) {
                    // contentDescription is null because the enclosing button already carries the
                    // name. The cleared semantics above hide the icon anyway.
                    Icon(painterResource(R.drawable.ic_bell), contentDescription = null)
                }
            }
        }

        // Shows nothing when no update is pending.
        UpdateBannerView(banner, onBannerInstall, onBannerLater)

        // weight(1f) gives this column the height left over after the header and the banner. The
        // centered spacedBy then places its content in the vertical middle of that space.
        Column(
            Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        ) {
            // The notice is optional: a null key shows nothing, and any other key is resolved
            // through copy.
            val micKey = model.micNoticeKey
            if (micKey != null) Text(copy(micKey))
            // The allow and open-settings buttons depend on separate flags, so this screen shows
            // either one, both or neither, exactly as model says.
            if (model.showAllowButton) {
                AppButton(copy("mic_allow"), onClick = onAllowMic, style = ButtonStyle.Outlined, compact = true)
            }
            if (model.showOpenSettingsButton) {
                AppButton(
                    copy("mic_openSettings"),
                    onClick = onOpenSettings,
                    style = ButtonStyle.Outlined,
                    compact = true,
                )
            }
            // Action tiles side by side.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each tile has weight(1f). With both tiles shown they split the row evenly, with
                // one shown it fills the row, and with neither the row is empty.
                if (model.showStart) {
                    // The emphasized tile: recording is the primary action.
                    ActionTile(
                        copy("home_start"),
                        icon = R.drawable.ic_mic,
                        onClick = onStart,
                        modifier = Modifier.weight(1f),
                        style = ButtonStyle.Record,
                    )
                }
                if (model.showFilePicker) {
                    ActionTile(
                        copy("home_pickFile"),
                        icon = R.drawable.ic_upload_file,
                        onClick = onPickFile,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            // Live mode entry, or a note when it is unavailable.
            if (onLive != null && model.showStart) {
                // onLive is non-null inside this check, so it can be passed directly as the click
                // handler.
                AppButton(copy("home_live"), onClick = onLive, style = ButtonStyle.Outlined)
            }
            // The note needs onLive to be null and liveUnavailable to be true. A null onLive with
            // liveUnavailable false shows neither the button nor the note. Both checks also
            // require showStart, so live mode is hidden whenever recording is.
            if (onLive == null && liveUnavailable && model.showStart) {
                Text(
                    copy("home_live_unavailable"),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The supported-formats line is shown unconditionally, even when both tiles are
            // hidden.
            Text(
                copy("home_formats"),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Inline card announcing an available or ready update, with an install
 * action and a "later" action.
 */
@Composable
private fun UpdateBannerView(
    banner: UpdateBanner,
    onInstall: () -> Unit,
    onLater: () -> Unit,
) {
    // The destructuring yields the message text and the copy key for the primary button's label.
    // The None branch returns from the composable before anything is emitted, which is how the
    // banner disappears.
    val (line, primary) =
        when (banner) {
            UpdateBanner.None -> return
            is UpdateBanner.Available -> copy("update_available", banner.version) to "update_install"
            is UpdateBanner.Ready -> copy("update_ready", banner.version) to "update_installNow"
        }
    InfoCard {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(painterResource(R.drawable.ic_download), contentDescription = null, Modifier.size(24.dp))
            Text(line, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // primary is still a key at this point. Available shows update_install and Ready shows
            // update_installNow, and both trigger the same onInstall.
            AppButton(copy(primary), onClick = onInstall, compact = true)
            // The dismiss action uses the Quiet style, so it stays visually below the install
            // button.
            AppButton(copy("update_later"), onClick = onLater, style = ButtonStyle.Quiet, compact = true)
        }
    }
}

/**
 * Recording and upload progress for one session. Labels carry the meaning
 * and the dot only repeats it; the timer's label carries the whole value.
 */
@Composable
fun RecordingScreen(
    ui: SessionUi,
    onBack: () -> Unit,
    onStop: () -> Unit,
    onRetry: () -> Unit,
    onViewResult: () -> Unit,
) {
    // The timer string is recomputed from elapsedSec on each recomposition. The same string feeds
    // both the visible text and the spoken name below.
    val timer = formatTimer(ui.elapsedSec)
    val timerA11y = copy("a11y_timer")

    Column(Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().headerHeight().padding(headerPadding),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            BackButton(onClick = onBack, description = copy("a11y_back"))
            Text(
                copy("recording_title"),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
            )
        }
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // This first when draws only the status block for the current state. Actions are drawn
            // by the second when further down, after the timer.
            when (ui.state) {
                SessionState.RECORDING -> {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The red dot is cleared from semantics because the label next to it
                        // already says recording is in progress.
                        Box(
                            Modifier.size(12.dp).background(MaterialTheme.colorScheme.error, CircleShape)
                                .clearAndSetSemantics {},
                        )
                        Text(
                            copy("recording_inProgress"),
                            style = MaterialTheme.typography.headlineSmall,
                            color = MaterialTheme.colorScheme.error,
                        )
                    }
                    Text(copy("recording_detail"))
                }
                SessionState.UPLOADING -> {
                    Text(copy("status_uploading"), style = MaterialTheme.typography.headlineSmall)
                    Text(copy("uploading_detail"))
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                }
                SessionState.QUEUED -> {
                    Text(copy("status_queued"), style = MaterialTheme.typography.headlineSmall)
                    Text(copy("queued_detail"))
                }
                SessionState.TRANSCRIBING -> {
                    Text(copy("status_transcribing"), style = MaterialTheme.typography.headlineSmall)
                }
                SessionState.DONE -> {
                    Text(copy("status_done"), style = MaterialTheme.typography.headlineSmall)
                    Text(copy("done_detail"))
                }
                SessionState.FAILED -> {
                    Text(copy("status_failed"), style = MaterialTheme.typography.headlineSmall)
                    // failureLine is optional. When it is null, only the status heading and the
                    // hint show.
                    ui.failureLine?.let { Text(it) }
                    Text(copy("failed_hint"))
                }
                SessionState.ERROR -> {
                    // In ERROR the error text is the only status content, and a null errorKey
                    // leaves this block empty. The timer below is also skipped for this state.
                    ui.errorKey?.let {
                        Text(
                            copy(it),
                            style = MaterialTheme.typography.titleMedium.copy(lineBreak = LineBreak.Heading),
                        )
                    }
                }
                SessionState.SESSION_EXPIRED -> {
                    Text(copy("err_invalid_token"))
                }
            }
            // The elapsed timer, announced together with its label.
            if (ui.state != SessionState.ERROR) {
                Text(
                    timer,
                    modifier =
                        Modifier.fillMaxWidth().semantics {
                            // The spoken name joins the label and the formatted time with a space,
                            // so a screen reader announces them together rather than the bare
                            // digits.
                            contentDescription = "$timerA11y $timer"
                        },
                    style = MaterialTheme.typography.displayMedium,
                    textAlign = TextAlign.Center,
                )
            }
            // This second when draws the state's action. States with no action fall through to
            // else, leaving only the back button in the header.
            when (ui.state) {
                SessionState.RECORDING -> {
                    // The round stop button, with its name repeated beneath it.
                    val stopLabel = copy("recording_stop")
                    Column(
                        Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // contentPadding 0 keeps the 32dp icon centered in the 88dp circle.
                        // Without it, the default button padding would crowd the icon.
                        Button(
                            onClick = onStop,
                            shape = CircleShape,
                            modifier = Modifier.size(88.dp).semantics { contentDescription = stopLabel },
                            contentPadding = PaddingValues(0.dp),
                        ) {
                            Icon(painterResource(R.drawable.ic_stop), contentDescription = null, modifier = Modifier.size(32.dp))
                        }
                        // The visible label reuses stopLabel, so it always matches the button's
                        // spoken name.
                        Text(stopLabel, style = MaterialTheme.typography.labelLarge)
                    }
                }
                SessionState.DONE -> {
                    AppButton(copy("done_view"), onClick = onViewResult, modifier = Modifier.fillMaxWidth())
                }
                // Retry is offered for FAILED and ERROR only when recordAgain is true. Otherwise
                // these states show no action below the status.
                SessionState.FAILED, SessionState.ERROR -> {
                    if (ui.recordAgain) {
                        AppButton(copy("recording_again"), onClick = onRetry, modifier = Modifier.fillMaxWidth())
                    }
                }
                else -> {}
            }
        }
    }
}

/**
 * Confirmation before upload: the speaker count setting and the upload action.
 */
@Composable
fun FileConfirmScreen(
    fileLine: String,
    ui: FormUi,
    onToggle: (Boolean) -> Unit,
    onText: (String) -> Unit,
    onIncrement: () -> Unit,
    onDecrement: () -> Unit,
    onUpload: () -> Unit,
    onChooseAnother: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(fileLine, style = MaterialTheme.typography.titleMedium)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            Text(copy("s3_speakerLabel"))
            // When inputsEnabled is false, the switch is drawn but cannot be toggled.
            Switch(checked = ui.toggleOn, onCheckedChange = onToggle, enabled = ui.inputsEnabled)
        }
        // The stepper and its helper or error text show only while the toggle is on. When it is
        // off, only the automatic helper line shows.
        if (ui.toggleOn) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val decrease = copy("s3_decrease")
                val increase = copy("s3_increase")
                // The minus sign alone is not a usable spoken name, so the semantics give the
                // button the s3_decrease text instead.
                AppButton("−", onClick = onDecrement, style = ButtonStyle.Outlined, modifier = Modifier.semantics { contentDescription = decrease }, compact = true, enabled = ui.inputsEnabled)
                // The field holds the raw string ui.text, and each edit goes back through onText.
                // KeyboardType.Number only asks for a numeric keyboard and does not stop other
                // characters.
                AppTextField(
                    value = ui.text,
                    onValueChange = onText,
                    modifier = Modifier.weight(1f),
                    isError = ui.fieldError,
                    enabled = ui.inputsEnabled,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
                // This mirrors the decrease button, with s3_increase as its spoken name and the
                // same enabled rule.
                AppButton("+", onClick = onIncrement, style = ButtonStyle.Outlined, modifier = Modifier.semantics { contentDescription = increase }, compact = true, enabled = ui.inputsEnabled)
            }
            if (ui.fieldError) {
                // When fieldError is set in state REJECTED_400, err_invalid_speaker_count is
                // shown. In any other state, s3_fieldError is shown.
                val errKey = if (ui.state == FormState.REJECTED_400) "err_invalid_speaker_count" else "s3_fieldError"
                Text(copy(errKey), color = MaterialTheme.colorScheme.error)
            } else {
                Text(copy("s3_helperManual"), style = MaterialTheme.typography.bodySmall)
            }
        } else {
            Text(copy("s3_helperAuto"), style = MaterialTheme.typography.bodySmall)
        }
        // The banner error sits outside the toggle branch, so it shows whether the speaker count
        // is manual or automatic.
        ui.bannerKey?.let { Text(copy(it), color = MaterialTheme.colorScheme.error) }
        // The indeterminate progress bar appears only while the form is in SUBMITTING.
        if (ui.state == FormState.SUBMITTING) {
            Text(copy("status_uploading"))
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // The upload button is always drawn. uploadEnabled alone decides whether it can be
        // pressed.
        AppButton(
            copy("s3_upload"),
            onClick = onUpload,
            modifier = Modifier.fillMaxWidth(),
            icon = R.drawable.ic_upload_file,
            enabled = ui.uploadEnabled,
        )
        // Whether the user may choose another file comes from showChooseAnother, not from the form
        // state.
        if (ui.showChooseAnother) {
            AppButton(
                copy("s3_chooseAnother"),
                onClick = onChooseAnother,
                modifier = Modifier.fillMaxWidth(),
                style = ButtonStyle.Tonal,
            )
        }
    }
}

/**
 * Shown once the upload is queued; this screen does not poll.
 */
@Composable
fun AcceptedScreen(
    fileLine: String,
    speakerCount: Int?,
    onViewResult: () -> Unit,
    onOpenNotices: () -> Unit,
    onHome: () -> Unit,
) {
    // All three actions are handed back to the caller. The screen itself shows fixed text plus
    // fileLine and the speaker count.
    Column(
        Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(copy("status_queued"), style = MaterialTheme.typography.headlineSmall)
        Text(fileLine)
        // A null speakerCount shows s4_speakerAuto. A value such as 2 is passed as the argument to
        // s4_speakerValue.
        Text(
            if (speakerCount == null) {
                copy("s4_speakerAuto")
            } else {
                copy("s4_speakerValue", speakerCount)
            },
        )
        Text(copy("queued_detail"))
        // The three buttons run from most to least prominent: view result as a filled button,
        // notices as tonal, home as quiet.
        AppButton(copy("done_view"), onClick = onViewResult, modifier = Modifier.fillMaxWidth())
        AppButton(copy("notices_title"), onClick = onOpenNotices, modifier = Modifier.fillMaxWidth(), style = ButtonStyle.Tonal)
        AppButton(copy("s4_home"), onClick = onHome, modifier = Modifier.fillMaxWidth(), style = ButtonStyle.Quiet)
    }
}

/** Maps an upload error to its copy key. */
fun errorCopyKey(error: UploadError): String = UiCopy.errorKey(error)
