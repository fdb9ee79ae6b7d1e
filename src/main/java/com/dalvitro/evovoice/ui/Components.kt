/*
 * Holds the composables and sizes the screens share. Text comes from string resources looked up by
 * name at runtime, so screens pass copy keys rather than resource ids. Buttons, tiles, cards and
 * status lines map a small style or flag set onto Material 3 colours and sizes. The touch target
 * and top-bar values apply one minimum size everywhere. Every function here is stateless: what it
 * shows comes entirely from its arguments and the current theme.
 */
package com.dalvitro.evovoice.ui

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalvitro.evovoice.R
import com.dalvitro.evovoice.notice.NoticeFormat

// Shared building blocks of the screens; the sizes come from SettingsLayout.

/**
 * Looks up a string resource by its name at runtime and formats it with args. A key with no
 * matching resource renders as empty text instead of throwing, so a mistyped key shows up as a
 * blank line on screen.
 */
@Composable
fun copy(key: String, vararg args: Any): String {
    // Reading LocalContext ties this lookup to composition, so copy can only be called from a
    // composable.
    val context = LocalContext.current
    // getIdentifier returns 0 when no resource of that name and type exists in this package.
    val id = context.resources.getIdentifier(key, "string", context.packageName)
    // Arguments fill the resource's format placeholders in order, so args (1, 30) fill %1$d and
    // %2$d.
    return if (id == 0) "" else context.getString(id, *args)
}

/** Minimum size of anything tappable. */
val touchTarget: Dp = 48.dp

/** Height of a screen's top bar. */
val headerHeight: Dp = SettingsLayout.LAYOUT_TOPBAR_HEIGHT.dp

/**
 * A minimum rather than a fixed height, so a top bar can grow when larger text needs more room.
 */
fun Modifier.headerHeight(): Modifier = heightIn(min = headerHeight)

/** Insets of a top bar: the back button sits close to the edge. */
val headerPadding: PaddingValues = PaddingValues(start = 4.dp, end = 16.dp)

/** Widest the content column grows on large screens. */
val contentMaxWidth: Dp = SettingsLayout.LAYOUT_CONTENT_MAX_WIDTH.dp

/**
 * Corner shape for text inputs that span several lines.
 */
val multiLineInputShape: Shape = RoundedCornerShape(12.dp)

/**
 * In AppButton, Danger and Record look the same. In ActionTile only Record gets its own colours.
 */
enum class ButtonStyle { Primary, Outlined, Tonal, Quiet, Danger, Record }

/**
 * The app's button. [busy] shows a spinner in place of the icon; [compact] drops the minimum
 * touch height and narrows the padding for inline rows.
 */
@Composable
fun AppButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: ButtonStyle = ButtonStyle.Primary,
    @DrawableRes icon: Int? = null,
    enabled: Boolean = true,
    busy: Boolean = false,
    compact: Boolean = false,
) {
    // Compact buttons skip the 48 dp minimum height; all other buttons keep it.
    val m = if (compact) modifier else modifier.heightIn(min = touchTarget)
    val padding = if (compact) PaddingValues(horizontal = 12.dp, vertical = 4.dp) else ButtonDefaults.ContentPadding
    // One content slot is shared by every style branch, so spinner, icon and label lay out alike
    // in each button kind.
    val content: @Composable RowScope.() -> Unit = {
        if (busy) {
            // The spinner takes the icon's 18 dp slot, so the label does not shift when busy
            // toggles.
            CircularProgressIndicator(Modifier.padding(end = 8.dp).size(18.dp), strokeWidth = 2.dp)
        } else if (icon != null) {
            // The icon is decorative, with no spoken description, because the label already names
            // the button.
            Icon(painterResource(icon), contentDescription = null, modifier = Modifier.padding(end = 8.dp).size(18.dp))
        }
        Text(label)
    }
    // The when covers every ButtonStyle, so a new style will not compile until it gets a branch
    // here.
    when (style) {
        ButtonStyle.Outlined -> OutlinedButton(onClick = onClick, modifier = m, enabled = enabled, contentPadding = padding, content = content)
        ButtonStyle.Tonal -> FilledTonalButton(onClick = onClick, modifier = m, enabled = enabled, contentPadding = padding, content = content)
        ButtonStyle.Quiet -> TextButton(onClick = onClick, modifier = m, enabled = enabled, contentPadding = padding, content = content)
        ButtonStyle.Primary -> Button(onClick = onClick, modifier = m, enabled = enabled, contentPadding = padding, content = content)
        // Only these two styles override colours, taking the theme's error and onError pair.
        ButtonStyle.Danger, ButtonStyle.Record -> Button(
            onClick = onClick,
            modifier = m,
            enabled = enabled,
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.error,
                contentColor = MaterialTheme.colorScheme.onError,
            ),
            contentPadding = padding,
            content = content,
        )
    }
}

/** A large tappable tile with an icon above its label; Record takes the error colours. */
@Composable
fun ActionTile(
    label: String,
    @DrawableRes icon: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: ButtonStyle = ButtonStyle.Tonal,
) {
    // Any style other than Record gets the secondary-container colours, so Tonal, Primary and the
    // rest look the same here.
    val record = style == ButtonStyle.Record
    // A Surface with onClick makes the whole tile the click target, at least 112 dp tall.
    Surface(
        onClick = onClick,
        modifier = modifier.heightIn(min = 112.dp),
        shape = MaterialTheme.shapes.large,
        color = if (record) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.secondaryContainer,
        contentColor = if (record) MaterialTheme.colorScheme.onError else MaterialTheme.colorScheme.onSecondaryContainer,
    ) {
        Column(
            Modifier.padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        ) {
            // Decorative icon; the label below carries the meaning.
            Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(32.dp))
            Text(label, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        }
    }
}

/** A tinted card for inline announcements. */
@Composable
fun InfoCard(content: @Composable ColumnScope.() -> Unit) {
    // Full width with the secondary-container colour and 12 dp between children; the caller
    // supplies the children.
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
    }
}

/** A titled section without shadow (SettingsLayout.LAYOUT_SHADOW). */
@Composable
fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Zero elevation gives a flat card, set apart by the low surface-container colour instead of a
    // shadow.
    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
        elevation = CardDefaults.cardElevation(0.dp),
    ) {
        // The title sits first with 8 dp spacing, and the caller's content follows in the same
        // column.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

/** One status line, announced politely; [error] takes the error colour. */
@Composable
fun StateLine(message: String, error: Boolean, modifier: Modifier = Modifier) {
    // A polite live region makes screen readers announce a change of message without cutting off
    // speech already in progress.
    Text(
        message,
        modifier.semantics { liveRegion = LiveRegionMode.Polite },
        color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** A small status pill: error colours when failed, primary when done, neutral otherwise. */
@Composable
fun StatusChip(label: String, failed: Boolean, modifier: Modifier = Modifier, done: Boolean = false) {
    // failed is checked first, so a chip passed both failed and done shows error colours.
    val (container, text) = when {
        failed -> MaterialTheme.colorScheme.errorContainer to MaterialTheme.colorScheme.onErrorContainer
        done -> MaterialTheme.colorScheme.primaryContainer to MaterialTheme.colorScheme.onPrimaryContainer
        else -> MaterialTheme.colorScheme.surfaceVariant to MaterialTheme.colorScheme.onSurfaceVariant
    }
    // Background comes before padding in the chain, so the pill colour also fills the 10 by 2 dp
    // padding.
    Text(
        label,
        modifier.background(container, CircleShape).padding(horizontal = 10.dp, vertical = 2.dp),
        color = text,
        style = MaterialTheme.typography.labelMedium,
    )
}

/** Centred progress with the loading text. */
@Composable
fun LoadingState(modifier: Modifier = Modifier) {
    Column(
        modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        CircularProgressIndicator()
        // Always shows the state_loading copy; callers cannot change the text.
        Text(copy("state_loading"), style = MaterialTheme.typography.bodyMedium)
    }
}

/** Icon in a circle, a title and a description, centred. */
@Composable
fun EmptyState(@DrawableRes icon: Int, title: String, detail: String, modifier: Modifier = Modifier) {
    Column(
        modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
    ) {
        // A 72 dp circle in the surface-variant colour frames a 32 dp icon centred inside it.
        Box(
            Modifier.size(72.dp).background(MaterialTheme.colorScheme.surfaceVariant, CircleShape),
            contentAlignment = Alignment.Center,
        ) { Icon(painterResource(icon), contentDescription = null, modifier = Modifier.size(32.dp)) }
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        Text(
            detail,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

/** Confirm-or-cancel dialog; back or a tap outside cancels. */
@Composable
fun ConfirmDialog(
    message: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    title: String? = null,
) {
    // A null title passes a null slot, so the dialog draws no title row. The Cancel button and a
    // dismiss request both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = title?.let { { Text(it) } },
        text = { Text(message) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmText) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(copy("notices_cancel")) } },
    )
}

/** The top bar's back button; the button carries the spoken name, the icon none. */
@Composable
fun BackButton(onClick: () -> Unit, description: String) {
    // The spoken name sits on the 48 dp button itself, so the whole touch area is announced as one
    // control.
    IconButton(
        onClick = onClick,
        modifier = Modifier.size(touchTarget).semantics { contentDescription = description },
    ) {
        // A null description keeps the icon from being announced a second time inside the button.
        Icon(painterResource(R.drawable.ic_back), contentDescription = null)
    }
}

/**
 * A thin wrapper over OutlinedTextField. It passes through value, error, enabled and keyboard
 * options, always uses a single line, and has no label or placeholder.
 */
@Composable
fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    isError: Boolean = false,
    enabled: Boolean = true,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    // singleLine is fixed, so Enter never inserts a newline; multi-line input needs another field.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        enabled = enabled,
        isError = isError,
        keyboardOptions = keyboardOptions,
        singleLine = true,
    )
}

/** A recording's length as text: hours and minutes, minutes and seconds, or seconds. */
@Composable
fun durationText(sec: Double): String = when (val d = NoticeFormat.duration(sec)) {
    is NoticeFormat.Duration.HourMin -> copy("duration_hourMin", d.h, d.m)
    is NoticeFormat.Duration.MinSec -> copy("duration_minSec", d.m, d.s)
    is NoticeFormat.Duration.Seconds -> copy("duration_sec", d.s)
}

/** The bottom tab bar: Home, Recordings, Settings. */
@Composable
fun AppNavBar(current: Tab, onSelect: (Tab) -> Unit) {
    NavigationBar {
        // The list order sets the tab order on screen. An item shows as selected when its tab
        // equals current, and a tap reports the tab without changing it, so the caller must pass
        // back the new current.
        listOf(
            Triple(Tab.HOME, "nav_home", R.drawable.ic_home),
            Triple(Tab.LIST, "nav_list", R.drawable.ic_list),
            Triple(Tab.SETTINGS, "nav_settings", R.drawable.ic_settings),
        ).forEach { (tab, key, icon) ->
            NavigationBarItem(
                selected = tab == current,
                onClick = { onSelect(tab) },
                icon = { Icon(painterResource(icon), contentDescription = null) },
                label = { Text(copy(key)) },
            )
        }
    }
}
