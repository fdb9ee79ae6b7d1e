/*
 * Shows playback of one local recording: a header with a back button and the file name, then
 * elapsed and total time, a seek slider and a play/pause button driven by a PlayerControl, plus a
 * remove button guarded by a confirmation dialog. The control is polled rather than observed. A
 * looping effect bumps a counter every 250 ms, and reading that counter makes the screen recompose
 * and re-query position, duration and playing state.
 */
package com.dalvitro.evovoice.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalvitro.evovoice.R
import com.dalvitro.evovoice.notice.NoticeFormat
import kotlinx.coroutines.delay

/**
 * Negative values clamp to zero before milliseconds become seconds, so 83500 ms is passed to
 * NoticeFormat.segmentTime as 83.5.
 */
internal fun playbackTime(ms: Int): String =
    NoticeFormat.segmentTime(ms.coerceAtLeast(0) / 1000.0)

@Composable
fun PlayerScreen(
    fileName: String,
    control: PlayerControl,
    onBack: () -> Unit,
    onRemove: () -> Unit,
) {
    // Serves only as a recomposition trigger; its value matters only in that it changes.
    var tick by remember { mutableIntStateOf(0) }
    // Drives the dialog's visibility: the remove button sets it, and either dialog outcome clears
    // it.
    var confirmRemove by remember { mutableStateOf(false) }
    // Recompose every 250 ms so the position and duration are re-read from the control.
    LaunchedEffect(Unit) {
        // Started once because the effect is keyed on Unit; the loop ends only when the screen
        // leaves composition and cancels the delay.
        while (true) {
            delay(250)
            tick++
        }
    }
    // Reading tick here subscribes this composable to its changes. Without the read, incrementing
    // it would not recompose anything and the time and slider would freeze.
    @Suppress("UNUSED_VARIABLE")
    val t = tick

    val duration = control.durationMs()
    // Capping position at duration keeps the slider value inside its range. A negative duration
    // caps position at 0.
    val position = control.positionMs().coerceAtMost(duration.coerceAtLeast(0))
    val playing = control.isPlaying
    val playLabel = copy(if (playing) "local_pause" else "local_play")
    val positionLabel = copy("local_position")

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .headerHeight()
                .padding(headerPadding),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BackButton(onClick = onBack, description = copy("a11y_back"))
            Text(
                fileName,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }

        Column(
            Modifier
                .fillMaxSize()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
        ) {
            // On failure the time, slider and play button are replaced by an error line, while the
            // remove button stays available.
            if (control.failed) {
                StateLine(copy("local_error"), error = true)
            } else {
                Text(
                    "${playbackTime(position)} / ${playbackTime(duration)}",
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.displaySmall,
                )
                // Each drag step calls seekTo with the value truncated to an int. The slider moves
                // when the next recomposition re-reads positionMs, at the latest on the next 250
                // ms tick. A duration of zero or less gives a range of 0f..1f instead of an empty
                // one.
                Slider(
                    value = position.toFloat(),
                    onValueChange = { control.seekTo(it.toInt()) },
                    valueRange = 0f..duration.coerceAtLeast(1).toFloat(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics {
                            contentDescription = positionLabel
                        },
                )
                // The icon has no description because the button's semantics already carries the
                // play or pause label.
                Button(
                    onClick = control::toggle,
                    shape = CircleShape,
                    contentPadding = PaddingValues(0.dp),
                    modifier = Modifier
                        .size(80.dp)
                        .semantics {
                            contentDescription = playLabel
                        },
                ) {
                    Icon(
                        painterResource(if (playing) R.drawable.ic_pause else R.drawable.ic_play),
                        contentDescription = null,
                        modifier = Modifier.size(36.dp),
                    )
                }
            }
            AppButton(
                label = copy("local_removeOne"),
                onClick = { confirmRemove = true },
                modifier = Modifier.fillMaxWidth(),
                style = ButtonStyle.Outlined,
            )
        }
    }

    if (confirmRemove) {
        // Confirming closes the dialog before calling onRemove, so the dialog is already cleared
        // when removal starts.
        ConfirmDialog(
            message = copy("local_removeOne_confirm"),
            confirmText = copy("local_remove_action"),
            onConfirm = {
                confirmRemove = false
                onRemove()
            },
            onDismiss = { confirmRemove = false },
        )
    }
}
