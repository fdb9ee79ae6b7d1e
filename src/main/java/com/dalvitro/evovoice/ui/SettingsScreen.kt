/*
 * Renders the settings screen from one SettingsUi value and reports every user action through the
 * callback parameters. The screen holds only four local flags: three that open confirmation
 * dialogs and one that swaps the sign-out button for a progress row. The dialogs are emitted after
 * the scrolling Column, so they are not part of the scrolled content. Data flows one way:
 * SettingsUi comes in and callbacks go out. The private helpers AccountCard, AccountRow,
 * UpdateSection and AutoUpdateRow each read only what they are passed. UpdateSection picks its
 * content from ui.update first, then ui.canInstall, then ui.install.
 */
package com.dalvitro.evovoice.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalvitro.evovoice.R
import com.dalvitro.evovoice.auth.AccountClaims
import com.dalvitro.evovoice.auth.AuthProfile
import com.dalvitro.evovoice.device.LocalRecordings
import com.dalvitro.evovoice.update.InstallState
import com.dalvitro.evovoice.update.UpdateCheck
import com.dalvitro.evovoice.update.UpdateCopy
import com.dalvitro.evovoice.update.UpdateState

/**
 * A shared minimum-height modifier, added with then() to rows that hold no button of their own but
 * should still be as tall as a touch target. The version row, the privacy-pending row, the
 * signing-out row and every AutoUpdateRow use it.
 */
private val Touch = Modifier.heightIn(min = touchTarget)

/**
 * Settings screen: a header with back button, title and version/build, then the account,
 * local recordings, notifications, consent, update, support and about sections, and the
 * sign-out button. Sign-out, consent withdrawal and clearing local recordings each go through
 * a confirmation dialog.
 */
@Composable
fun SettingsScreen(
    ui: SettingsUi,
    onBack: () -> Unit,
    onCheckUpdate: () -> Unit,
    onInstall: () -> Unit,
    onAutoDownloadChange: (Boolean) -> Unit,
    onAutoInstallChange: (Boolean) -> Unit,
    onSystemNotificationChange: (Boolean) -> Unit,
    onOpenNotificationSettings: () -> Unit,
    onSignOut: () -> Unit,
    onClearLocal: () -> Unit = {},
    onWithdrawConsent: () -> Unit = {},
    onOpenFeedback: () -> Unit = {},
    onOpenUpdate: () -> Unit = {},
    onOpenPrivacy: () -> Unit = {},
    onOpenLicenses: () -> Unit = {},
) {
    // Confirmation dialogs for the destructive actions.
    var confirmClear by remember { mutableStateOf(false) }
    // These flags are kept with remember, so they belong to this composition alone and reset when
    // the screen leaves it. SettingsUi never carries them, so nothing outside can open or close
    // these dialogs.
    var confirmWithdraw by remember { mutableStateOf(false) }
    // Set only in the sign-out dialog's onConfirm and never cleared in this function. After one
    // confirmation, the progress row stays in place of the button for as long as this composition
    // lives.
    var signingOut by remember { mutableStateOf(false) }
    // Once sign-out is confirmed, a "signing out" row replaces the sign-out button.
    var confirmSignOut by remember { mutableStateOf(false) }
    // The scroll state is remembered, so the scroll offset survives recomposition. spacedBy(12.dp)
    // puts the same gap between the header and each section card.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Top bar: back + title + version and build.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = headerHeight),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label goes on the IconButton's semantics while the icon gets a null description,
            // so a screen reader announces the button once, with the label text.
            val backLabel = copy("a11y_back")
            IconButton(
                onClick = onBack,
                modifier = Modifier.size(touchTarget).semantics { contentDescription = backLabel },
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            // weight(1f) gives the title all width not taken by the back button and the version
            // column, which pushes the version column to the trailing edge.
            Text(
                copy("settings_title"),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleLarge,
            )
            // The version name and build code are stacked and right-aligned. For example,
            // versionName "2.1.0" and versionCode 57 fill the two texts separately.
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    copy("settings_version", ui.versionName),
                    style = MaterialTheme.typography.labelMedium,
                )
                Text(
                    copy("settings_build", ui.versionCode),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // The signed-in account sits above the other settings sections.
        ui.accountProfile?.let { profile -> AccountCard(profile, ui.accountClaims) }
        // This section summarises what is stored on the device and offers the only entry to the
        // clear-all dialog.
        SectionCard(copy("local_title")) {
            Text(
                when (val n = ui.localCount) {
                    // Zero gets its own text. Any other count, for example 3, is passed with
                    // LocalRecordings.sizeLabel of localBytes to the summary text.
                    0 -> copy("local_none")
                    else -> copy("local_summary", n, LocalRecordings.sizeLabel(ui.localBytes))
                },
                style = MaterialTheme.typography.bodyLarge,
            )
            // A null clearedCount hides this line. Any non-null value, zero included, shows the
            // removed-count text.
            ui.clearedCount?.let { Text(copy("local_removed", it), style = MaterialTheme.typography.bodyMedium) }
            // Enabled only when localCount > 0, so with nothing stored the confirmation dialog
            // cannot be opened.
            AppButton(
                label = copy("local_removeAll"),
                modifier = Modifier.fillMaxWidth(),
                style = ButtonStyle.Outlined,
                icon = R.drawable.ic_warning,
                enabled = ui.localCount > 0,
                onClick = { confirmClear = true },
            )
        }
        // Opens the system notification settings.
        SectionCard(copy("settings_notifications")) {
            // This button only forwards to onOpenNotificationSettings and holds no state here.
            AppButton(
                label = copy("settings_notifications_open"),
                modifier = Modifier.fillMaxWidth(),
                style = ButtonStyle.Outlined,
                onClick = onOpenNotificationSettings,
            )
        }
        // The consent section reads two separate booleans, consentGiven and consentWithdrawn, so
        // the withdrawn note can appear whatever the main text says.
        SectionCard(copy("consent_settings_title")) {
            Text(
                copy(if (ui.consentGiven) "consent_settings_on" else "consent_settings_off"),
                style = MaterialTheme.typography.bodyLarge,
            )
            // The withdrawn note is checked independently of consentGiven and is shown under
            // either main text.
            if (ui.consentWithdrawn) {
                Text(copy("consent_settings_withdrawn"), style = MaterialTheme.typography.bodyMedium)
            }
            // Withdrawal is only possible once consent has been given.
            AppButton(
                copy("consent_settings_withdraw"),
                modifier = Modifier.fillMaxWidth(),
                style = ButtonStyle.Outlined,
                enabled = ui.consentGiven,
                onClick = { confirmWithdraw = true },
            )
        }
        // The whole update card, its switches included, is left out when updateVisible is false.
        if (ui.updateVisible) {
            SectionCard(copy("settings_update")) {
                Text(copy("settings_updateCurrent", ui.versionName), style = MaterialTheme.typography.bodyLarge)
                // UpdateSection receives the whole ui, because its choice depends on update,
                // canInstall and install together.
                UpdateSection(ui, onCheckUpdate, onInstall, onOpenUpdate)
                // The auto-download / auto-install switches only apply when the app can install
                // updates itself.
                if (ui.canInstall) {
                    // Both switches pass the callbacks straight through. Their checked values come
                    // only from SettingsUi, so a toggle shows up once the caller updates ui.
                    AutoUpdateRow(
                        label = copy("settings_autoDownload"),
                        hint = copy("settings_autoDownload_hint"),
                        checked = ui.autoDownload,
                        onChange = onAutoDownloadChange,
                    )
                    AutoUpdateRow(
                        label = copy("settings_autoInstall"),
                        hint = copy("settings_autoInstall_hint"),
                        checked = ui.autoInstall,
                        onChange = onAutoInstallChange,
                    )
                }
                // This switch sits outside the canInstall check, so it appears in every visible
                // update card.
                AutoUpdateRow(
                    label = copy("settings_systemNotification"),
                    hint = copy("settings_systemNotification_hint"),
                    checked = ui.systemNotification,
                    onChange = onSystemNotificationChange,
                )
            }
        }
        // The support card is left out entirely when feedbackVisible is false.
        if (ui.feedbackVisible) {
            // Support section with the entry to the report screen.
            SectionCard(copy("settings_support")) {
                Text(copy("feedback_openHint"), style = MaterialTheme.typography.bodyLarge)
                AppButton(
                    copy("settings_report"),
                    modifier = Modifier.fillMaxWidth(),
                    style = ButtonStyle.Outlined,
                    onClick = onOpenFeedback,
                )
            }
        }
        // About: version, licences and privacy.
        SectionCard(copy("settings_about")) {
            // The version is also shown here in one line built directly from the two values rather
            // than from copy. For example, "2.1.0" and 57 give "2.1.0 (57)".
            Row(
                modifier = Modifier.fillMaxWidth().then(Touch),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(copy("login_versionInfo"), style = MaterialTheme.typography.bodyLarge)
                Text(
                    "${ui.versionName} (${ui.versionCode})",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The licences button is always shown. Only the privacy entry below depends on a flag.
            AppButton(
                copy("settings_licenses"),
                modifier = Modifier.fillMaxWidth(),
                style = ButtonStyle.Outlined,
                onClick = onOpenLicenses,
            )
            // Privacy is a button when available; otherwise a plain, non-clickable row with a
            // pending note.
            if (ui.privacyVisible) {
                AppButton(
                    copy("settings_privacy"),
                    modifier = Modifier.fillMaxWidth(),
                    style = ButtonStyle.Outlined,
                    onClick = onOpenPrivacy,
                )
            } else {
                // Both texts use onSurfaceVariant, so the row reads as inactive. Touch keeps it
                // the same height as the buttons around it.
                Row(
                    modifier = Modifier.fillMaxWidth().then(Touch),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        copy("settings_privacy"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Text(
                        copy("settings_privacyPending"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
        // The progress row and the sign-out button are never shown together; signingOut picks
        // exactly one of them.
        if (signingOut) {
            Row(
                modifier = Modifier.fillMaxWidth().then(Touch),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                )
                Text(copy("settings_signingOut"))
            }
        } else {
            // This only opens the dialog. onSignOut runs only from the dialog's confirm action.
            AppButton(
                label = copy("login_sign_out"),
                modifier = Modifier.fillMaxWidth(),
                style = ButtonStyle.Danger,
                onClick = { confirmSignOut = true },
            )
        }
    }
    // On confirm, the dialog flag is cleared and signingOut is set before onSignOut runs. The
    // dialog closing and the progress row appearing therefore land in the same recomposition that
    // the callback triggers.
    if (confirmSignOut) {
        ConfirmDialog(
            message = copy("settings_signOut_confirm_message"),
            confirmText = copy("login_sign_out"),
            title = copy("settings_signOut_confirm_title"),
            onConfirm = {
                confirmSignOut = false
                signingOut = true
                onSignOut()
            },
            onDismiss = { confirmSignOut = false },
        )
    }
    // No title is passed here, unlike the sign-out dialog. Confirm clears the flag first and then
    // calls onWithdrawConsent.
    if (confirmWithdraw) {
        ConfirmDialog(
            message = copy("consent_settings_withdraw_confirm"),
            confirmText = copy("consent_settings_withdraw_action"),
            onConfirm = { confirmWithdraw = false; onWithdrawConsent() },
            onDismiss = { confirmWithdraw = false },
        )
    }
    // The message is built from the current localCount and byte size, so it reflects the values at
    // the moment the dialog is composed.
    if (confirmClear) {
        ConfirmDialog(
            message = copy("local_removeAll_confirm", ui.localCount, LocalRecordings.sizeLabel(ui.localBytes)),
            confirmText = copy("local_remove_action"),
            onConfirm = { confirmClear = false; onClearLocal() },
            onDismiss = { confirmClear = false },
        )
    }
}

/** The signed-in account: avatar initial, name, organization badge, login ID and e-mail. */
@Composable
private fun AccountCard(profile: AuthProfile, claims: AccountClaims?) {
    // The badge text is computed once and used twice: as the organization badge, and as the
    // fallback avatar letter when the claims give no initial.
    val badge = copy(SettingsCopy.badgeKey(profile))
    // This mark stands in for any value that claims cannot supply, which covers the name, login ID
    // and e-mail when claims is null.
    val empty = SettingsLayout.ACCOUNT_EMPTY_MARK
    val nameLabel = copy("settings_account_name")
    // The labels are read here because they are joined with the values into the content
    // descriptions below.
    val orgLabel = copy("settings_account_org")
    // All rows share one SectionCard. The header row holds the avatar, the name (or a spacer) and
    // the badge; the detail rows follow below it.
    SectionCard(copy("settings_account")) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar is decorative, so it is hidden from accessibility services.
            val avatarLetter = claims?.initial ?: badge.take(1)
            // clearAndSetSemantics {} removes the letter Text inside from the semantics tree as
            // well, so screen readers skip the whole circle.
            Box(
                modifier = Modifier
                    .size(touchTarget)
                    .background(
                        MaterialTheme.colorScheme.primaryContainer,
                        shape = CircleShape,
                    )
                    .clearAndSetSemantics {},
                contentAlignment = Alignment.Center,
            ) {
                // avatarLetter is the claims initial when present. Otherwise it is the first
                // character of the badge via take(1), which yields an empty string for an empty
                // badge rather than failing.
                Text(
                    avatarLetter,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            // Name row, unless the claims say to hide it.
            if (claims != null && !claims.showNameRow) {
                // Fill the spare row width so the org badge stays at the trailing edge
                Spacer(Modifier.weight(1f))
            } else {
                // Reached when claims is null or showNameRow is true. With null claims, the empty
                // mark is shown in place of a name.
                val displayName = claims?.name ?: empty
                Text(
                    displayName,
                    modifier = Modifier.weight(1f).semantics {
                        // The description joins the label and the value with a space. For example,
                        // with the label text and the name "Ana", a screen reader hears the label
                        // followed by "Ana".
                        contentDescription = "$nameLabel $displayName"
                    },
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // In both branches above, something takes weight(1f), so the badge always sits at the
            // trailing edge of the row.
            Text(
                badge,
                modifier = Modifier
                    .background(
                        MaterialTheme.colorScheme.secondaryContainer,
                        CircleShape,
                    )
                    .padding(horizontal = 10.dp, vertical = 4.dp)
                    .semantics { contentDescription = "$orgLabel $badge" },
                color = MaterialTheme.colorScheme.onSecondaryContainer,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // Without claims, say what kind of account this is.
        if (claims == null) {
            // The account-type text is shown only without claims, and chosen by whether profile
            // equals AuthProfile.ORGANIZATION.
            Text(
                copy(
                    if (profile == AuthProfile.ORGANIZATION) "settings_account_organization"
                    else "settings_account_personal",
                ),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
        // The login ID row has no visibility flag, so it is shown in every case, falling back to
        // the empty mark.
        AccountRow(label = copy("settings_account_loginId"), value = claims?.loginId ?: empty)
        // E-mail row, unless the claims say to hide it.
        if (claims == null || claims.showEmailRow) {
            // This row is hidden only when claims exist and showEmailRow is false.
            AccountRow(label = copy("settings_account_email"), value = claims?.email ?: empty)
        }
    }
}

/**
 * A label-value row. The label keeps its natural width, and the value takes the rest,
 * right-aligned and cut to one line with an ellipsis so that a long value cannot push the label
 * out.
 */
@Composable
private fun AccountRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Text(
            value,
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.End,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * Shows the update status and the single action that fits it. The choice is made by ui.update,
 * then ui.canInstall, then ui.install.
 */
@Composable
private fun UpdateSection(
    ui: SettingsUi,
    onCheckUpdate: () -> Unit,
    onInstall: () -> Unit,
    onOpenUpdate: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        val update = ui.update
        // A null update is treated as a check still in progress, shown as a spinner with the
        // checking text.
        if (update == null) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                CircularProgressIndicator(modifier = Modifier.padding(2.dp))
                Text(copy("update_checking"))
            }
        } else when (update.state) {
            UpdateState.NEWER_AVAILABLE -> {
                // When newerVersion is null, an empty string is passed in its place.
                Text(copy("update_available", update.newerVersion ?: ""), style = MaterialTheme.typography.bodyLarge)
                // Without canInstall, the install state is ignored and only the open-update button
                // is shown.
                if (ui.canInstall) {
                    when (val install = ui.install) {
                        // While downloading, no button is offered, so onInstall cannot be
                        // triggered again during the download.
                        InstallState.Downloading -> {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                CircularProgressIndicator(modifier = Modifier.padding(2.dp))
                                Text(copy("update_downloading"))
                            }
                        }
                        InstallState.Launched -> Text(copy("update_launched"))
                        // A failure is shown with its reason, followed by the install button so
                        // the user can retry.
                        is InstallState.Failed -> {
                            // UpdateCopy.failureKey maps the failure reason to a copy key. The
                            // resulting text is then either shown on its own or embedded in the
                            // download-failed text.
                            val message = copy(UpdateCopy.failureKey(install.reason))
                            // Download-phase failures are wrapped in the download-failed message.
                            val shown = if (UpdateCopy.isDownloadPhase(install.reason)) {
                                copy("update_downloadFailed", message)
                            } else {
                                message
                            }
                            Text(shown, color = MaterialTheme.colorScheme.error)
                            AppButton(
                                copy("update_install"),
                                modifier = Modifier.fillMaxWidth(),
                                icon = R.drawable.ic_download,
                                onClick = onInstall,
                            )
                        }
                        // Idle shows the same install button as Failed, just without an error line
                        // above it.
                        InstallState.Idle -> {
                            AppButton(
                                copy("update_install"),
                                modifier = Modifier.fillMaxWidth(),
                                icon = R.drawable.ic_download,
                                onClick = onInstall,
                            )
                        }
                    }
                } else {
                    AppButton(
                        copy("update_open"),
                        modifier = Modifier.fillMaxWidth(),
                        onClick = onOpenUpdate,
                    )
                }
            }
            // UP_TO_DATE and UNKNOWN both offer onCheckUpdate, passed positionally as AppButton's
            // second argument, and differ only in their texts.
            UpdateState.UP_TO_DATE -> {
                Text(copy("update_upToDate"))
                AppButton(copy("update_check"), onCheckUpdate, style = ButtonStyle.Outlined)
            }
            UpdateState.UNKNOWN -> {
                Text(copy("update_failed"))
                AppButton(copy("update_recheck"), onCheckUpdate, style = ButtonStyle.Outlined)
            }
        }
    }
}

/**
 * A stateless row: the Switch shows the checked value it is given and reports the requested value
 * through onChange, so it changes only when the caller passes a new checked.
 */
@Composable
private fun AutoUpdateRow(
    label: String,
    hint: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(Touch),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the label and hint take all the width the Switch does not need, so long
        // hints wrap instead of pushing the Switch off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(label, style = MaterialTheme.typography.bodyLarge)
            Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
