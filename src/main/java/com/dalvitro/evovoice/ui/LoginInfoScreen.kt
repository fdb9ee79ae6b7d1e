/*
 * Draws a scrollable pre-login page with a back header, a card of version lines and, unless the
 * derived view is HIDDEN, an update card. Every value arrives as a parameter and every action
 * leaves through the four callbacks, so the screen holds no state of its own beyond its scroll
 * position. Three helpers do the deciding: loginVersionLines picks the string keys and arguments,
 * loginUpdateView reduces four inputs to one LoginUpdateView case, and loginInstallFailure maps a
 * failure reason to a message.
 */
package com.dalvitro.evovoice.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.dalvitro.evovoice.R
import com.dalvitro.evovoice.update.InstallState
import com.dalvitro.evovoice.update.UpdateCheck

/**
 * 登录前简洁页：仅版本号 + 升级模块。
 * 升级模块的显隐与内容由 [loginUpdateView] 判定。
 */
@Composable
fun LoginInfoScreen(
    versionName: String,
    versionCode: Int,
    updateVisible: Boolean,
    canInstall: Boolean,
    update: UpdateCheck?,
    install: InstallState,
    onBack: () -> Unit,
    onCheckUpdate: () -> Unit,
    onInstall: () -> Unit,
    onOpenUpdate: () -> Unit,
) {
    // Worked out again on each composition from the name and code. Its keys and arguments go
    // straight into copy, so which version text appears is chosen by the helper, not here.
    val versionLines = loginVersionLines(versionName, versionCode)
    // Modifier order matters here. navigationBarsPadding sits outside the scroll, which keeps the
    // page clear of the system bar. The padding comes after verticalScroll, so it is part of the
    // scrolled content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The text is looked up here, in the composable body, and the semantics block below
            // only captures it. The Icon gets a null description, so this label is the only one
            // the button announces.
            val backDescription = copy("a11y_back")
            IconButton(
                onClick = onBack,
                modifier = Modifier
                    .size(touchTarget)
                    .semantics { contentDescription = backDescription },
            ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
            // weight(1f) gives the title all the width left over after the fixed-size back button.
            Text(
                copy("login_versionInfo"),
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f),
            )
        }
        // The card title uses the same key as the header above it.
        SectionCard(copy("login_versionInfo")) {
            Text(
                copy(versionLines.versionKey, versionLines.versionArg),
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                copy(versionLines.buildKey, versionLines.buildArg),
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                copy("login_versionInfo_hint"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // 升级模块
        val updateView = loginUpdateView(updateVisible, update, canInstall, install)
        // Skipping on HIDDEN here means no empty update card is drawn. The when below still needs
        // a HIDDEN branch, because Kotlin requires an enum when statement to cover every case.
        if (updateView != LoginUpdateView.HIDDEN) {
            SectionCard(copy("settings_update")) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    when (updateView) {
                        LoginUpdateView.HIDDEN -> Unit
                        // No progress value is passed, so the spinner is indeterminate while the
                        // check runs.
                        LoginUpdateView.CHECKING -> Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            CircularProgressIndicator(modifier = Modifier.padding(2.dp))
                            Text(copy("update_checking"))
                        }
                        LoginUpdateView.UP_TO_DATE -> {
                            Text(copy("update_upToDate"))
                            // Both the up-to-date and the failed cases call onCheckUpdate; only
                            // the label differs.
                            AppButton(copy("update_check"), onCheckUpdate, style = ButtonStyle.Outlined)
                        }
                        LoginUpdateView.UNKNOWN -> {
                            Text(copy("update_failed"))
                            AppButton(copy("update_recheck"), onCheckUpdate, style = ButtonStyle.Outlined)
                        }
                        LoginUpdateView.AVAILABLE_OPEN -> {
                            // If update is null in this case, the version argument falls back to
                            // an empty string instead of failing.
                            Text(copy("update_available", update?.newerVersion ?: ""), style = MaterialTheme.typography.bodyLarge)
                            AppButton(copy("update_open"), onOpenUpdate, Modifier.fillMaxWidth())
                        }
                        LoginUpdateView.AVAILABLE_INSTALL -> {
                            Text(copy("update_available", update?.newerVersion ?: ""), style = MaterialTheme.typography.bodyLarge)
                            AppButton(
                                copy("update_install"),
                                onInstall,
                                Modifier.fillMaxWidth(),
                                icon = R.drawable.ic_download,
                            )
                        }
                        // The download also shows an indeterminate spinner, since no byte progress
                        // reaches this screen.
                        LoginUpdateView.DOWNLOADING -> Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            CircularProgressIndicator(modifier = Modifier.padding(2.dp))
                            Text(copy("update_downloading"))
                        }
                        // Once the installer has been launched, no button is offered.
                        LoginUpdateView.LAUNCHED -> Text(copy("update_launched"))
                        LoginUpdateView.INSTALL_FAILED -> {
                            // Two things must hold for an error line to appear. The install state
                            // must really be Failed, and loginInstallFailure must return a result.
                            // If either fails, no message is shown, but the install button below
                            // still lets the user try again.
                            val failed = install as? InstallState.Failed
                            failed?.let { loginInstallFailure(it.reason) }?.let { failure ->
                                var line = copy(failure.reasonKey)
                                // The reason text is resolved first and then passed as the
                                // argument of the download-failed string. So a download failure
                                // reads as that wrapper around the reason, while other failures
                                // show the reason alone.
                                if (failure.wrappedAsDownloadFailure) {
                                    line = copy("update_downloadFailed", line)
                                }
                                Text(line, color = MaterialTheme.colorScheme.error)
                            }
                            // Retrying reuses onInstall with the same label and icon as the
                            // AVAILABLE_INSTALL case.
                            AppButton(
                                copy("update_install"),
                                onInstall,
                                Modifier.fillMaxWidth(),
                                icon = R.drawable.ic_download,
                            )
                        }
                    }
                }
            }
        }
    }
}
