/*
 * Shows connection status as a full-width row with an icon and text, or as nothing when
 * ConnectionCopy gives no copy key for the label. The label is checked once against CONNECTED.
 * That one check picks the container color, the matching foreground color and the icon. The text
 * comes from copy(key).
 */
package com.dalvitro.evovoice.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dalvitro.evovoice.R
import com.dalvitro.evovoice.connection.ConnectionCopy
import com.dalvitro.evovoice.connection.ConnectionLabel

/**
 * Connection-status bar. Renders nothing when [ConnectionCopy] has no copy
 * key for [label].
 *
 * The row is a polite live region so TalkBack announces each change without
 * interrupting.
 */
@Composable
fun ConnectionStatusBar(label: ConnectionLabel, modifier: Modifier = Modifier) {
    val key = ConnectionCopy.keyFor(label) ?: return
    val connected = label == ConnectionLabel.CONNECTED
    // Any label other than CONNECTED gets the error colors, not only failure states.
    val container = if (connected) {
        MaterialTheme.colorScheme.secondaryContainer
    } else {
        MaterialTheme.colorScheme.errorContainer
    }
    // The foreground color is paired with the chosen container so that the icon tint and the text
    // stay readable on either background.
    val onContainer = if (connected) {
        MaterialTheme.colorScheme.onSecondaryContainer
    } else {
        MaterialTheme.colorScheme.onErrorContainer
    }
    Row(
        modifier
            .fillMaxWidth()
            .background(container)
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // contentDescription is null because the Text beside the icon already states the status,
        // so TalkBack reads only the text.
        Icon(
            painter = painterResource(if (connected) R.drawable.ic_check else R.drawable.ic_warning),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = onContainer,
        )
        Text(
            text = copy(key),
            color = onContainer,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
