package com.dalvitro.evovoice.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import com.dalvitro.evovoice.R

/**
 * Login screen. Renders the [LoginRules] decisions:
 *
 * - Environment selector chips as returned by [LoginRules.chips]; chips that are not
 *   selectable get no select action.
 * - Primary login button, invoked with the selected realm.
 * - Footer: a version link, and a privacy link when [LoginUi.privacyAvailable] —
 *   otherwise a plain "pending" label instead of a link.
 * - [LoginUi.busy] disables the login button and exposes a working state description.
 */
@Composable
internal fun LoginScreen(
    ui: LoginUi,
    onLogin: (LoginRealm) -> Unit,
    onOpenVersion: () -> Unit,
    onOpenPrivacy: () -> Unit,
) {
    // Personal is the default realm.
    var selected by rememberSaveable { mutableStateOf(LoginRealm.PERSONAL) }
    // Both strings are resolved here so the semantics lambdas below capture plain values.
    val loginTitle = copy("login_title")
    val busyDescription = copy("login_working")
    // Centered content still scrolls, so the card stays reachable when the screen is shorter than
    // the card.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 8.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // widthIn comes before fillMaxWidth, so the card fills the width up to 380dp and stops
        // there on wide screens.
        Card(
            modifier = Modifier
                .widthIn(max = LoginRules.CARD_WIDTH_DP.dp)
                .fillMaxWidth()
                // A named pane so TalkBack can move to the authentication surface.
                .semantics { paneTitle = loginTitle },
            shape = MaterialTheme.shapes.large,
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerLow,
            ),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Brand logomark built from the launcher icon layers.
                LoginLogo()
                Text(
                    ui.appName,
                    style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center,
                )
                Text(
                    copy("login_subtitle"),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                )

                // Environment chips; a chip without a select action is not selectable.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    for (chip in LoginRules.chips(ui.organizationLogin, ui.devBuild)) {
                        // Every chip other than ORG, including DEV, selects PERSONAL.
                        val chipRealm = if (chip == LoginChip.ORG) {
                            LoginRealm.ORG
                        } else {
                            LoginRealm.PERSONAL
                        }
                        // PERSONAL and DEV both map to PERSONAL. Without the DEV exclusion below,
                        // both chips would show as selected together.
                        EnvChip(
                            label = copy(chip.copyKey),
                            // The dev chip never shows the selected state.
                            isSelected = chip != LoginChip.DEV && chipRealm == selected,
                            onSelect = if (LoginRules.selectable(chip, ui.organizationLogin)) {
                                { selected = chipRealm }
                            } else {
                                // With no select action, the chip only reports its selected state
                                // and ignores taps.
                                null
                            },
                        )
                    }
                }

                // Error or warning line.
                ui.error?.let { message ->
                    StateLine(message = message, error = !ui.errorWarning, Modifier.fillMaxWidth())
                }

                // Primary button; while busy it is disabled and announces the working state.
                AppButton(
                    label = copy("login_button"),
                    onClick = { onLogin(selected) },
                    modifier = Modifier.fillMaxWidth().semantics {
                        // The state description is set only while busy. Otherwise it is left at
                        // the default.
                        if (ui.busy) stateDescription = busyDescription
                    },
                    enabled = !ui.busy,
                    busy = ui.busy,
                )

                // Footer: version link and privacy link.
                LoginFooter(ui, onOpenVersion = onOpenVersion, onOpenPrivacy = onOpenPrivacy)
            }
        }
    }
}

/** Brand logomark: the launcher icon background and foreground layers, clipped to a circle. */
@Composable
private fun LoginLogo() {
    // Each 96dp layer is centered in the 64dp box, and the circle clip trims 16dp from every side.
    // requiredSize lets the layers ignore the 64dp constraint.
    Box(
        modifier = Modifier
            .size(64.dp)
            .clip(CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Background is drawn first so the foreground layer paints over it.
        Image(
            painter = painterResource(R.drawable.ic_launcher_background),
            contentDescription = null,
            modifier = Modifier.requiredSize(96.dp),
        )
        Image(
            painter = painterResource(R.drawable.ic_launcher_foreground),
            contentDescription = null,
            modifier = Modifier.requiredSize(96.dp),
        )
    }
}

/**
 * One environment chip (radio-like). A non-null [onSelect] makes it a selectable radio
 * button; null leaves it non-clickable, merging its semantics and exposing the selected
 * state. The colored pill sits inside the touch-target box.
 */
@Composable
private fun EnvChip(label: String, isSelected: Boolean, onSelect: (() -> Unit)?) {
    val container = if (isSelected) {
        MaterialTheme.colorScheme.primaryContainer
    } else {
        MaterialTheme.colorScheme.surfaceContainerHigh
    }
    val content = if (isSelected) {
        MaterialTheme.colorScheme.onPrimaryContainer
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    // The box carries the minimum touch height, while the smaller pill inside keeps its own
    // padding.
    val touchModifier = Modifier.heightIn(min = touchTarget)
    val interactionModifier = if (onSelect != null) {
        touchModifier.selectable(selected = isSelected, onClick = onSelect, role = Role.RadioButton)
    } else {
        // mergeDescendants makes the pill's text and selected state read as one node.
        touchModifier.semantics(mergeDescendants = true) { selected = isSelected }
    }
    Box(modifier = interactionModifier, contentAlignment = Alignment.Center) {
        Row(
            modifier = Modifier
                .clip(CircleShape)
                .background(container)
                .padding(horizontal = 14.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The check mark shows selection by shape as well as by color.
            if (isSelected) {
                Icon(
                    painter = painterResource(R.drawable.ic_check),
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = content,
                )
            }
            Text(label, style = MaterialTheme.typography.labelLarge, color = content)
        }
    }
}

/**
 * Footer row holding the version link, a separator, and either a privacy link or a non-clickable
 * "pending" label.
 */
@Composable
private fun LoginFooter(ui: LoginUi, onOpenVersion: () -> Unit, onOpenPrivacy: () -> Unit) {
    val footerStyle = MaterialTheme.typography.labelMedium
    val footerColor = MaterialTheme.colorScheme.onSurfaceVariant
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Privacy opens only when available; otherwise it is labelled as pending.
        FooterLink(copy("settings_version", ui.versionName), onOpenVersion)
        // The separator is plain text and has no touch target.
        Text("·", style = footerStyle, color = footerColor)
        if (ui.privacyAvailable) {
            FooterLink(copy("settings_privacy"), onOpenPrivacy)
        } else {
            // The 4dp horizontal padding matches FooterLink, so spacing around the separator is
            // the same in both branches.
            Text(
                copy("settings_privacy") + " (" + copy("settings_privacyPending") + ")",
                style = footerStyle,
                color = footerColor,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
        }
    }
}

/**
 * A tappable footer link with the minimum touch height and a Button role.
 */
@Composable
private fun FooterLink(label: String, onOpen: () -> Unit) {
    // clickable comes before padding, so the 4dp padding is part of the tappable area.
    Box(
        modifier = Modifier
            .heightIn(min = touchTarget)
            .clickable(role = Role.Button, onClick = onOpen)
            .padding(horizontal = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textDecoration = TextDecoration.Underline,
        )
    }
}
