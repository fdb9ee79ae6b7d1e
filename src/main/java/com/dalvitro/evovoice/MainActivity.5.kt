package com.dalvitro.evovoice

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dalvitro.evovoice.auth.AccountClaimsReader
import com.dalvitro.evovoice.auth.TokenStore
import com.dalvitro.evovoice.consent.ConsentPurpose
import com.dalvitro.evovoice.device.RecordingPlayer
import com.dalvitro.evovoice.device.SystemSettings
import com.dalvitro.evovoice.feedback.FeedbackConfig
import com.dalvitro.evovoice.notice.PreparingStage
import com.dalvitro.evovoice.notice.TranscriptState
import com.dalvitro.evovoice.requirements.RequirementsController
import com.dalvitro.evovoice.session.FileUploadForm
import com.dalvitro.evovoice.session.HomeModel
import com.dalvitro.evovoice.session.RecordingSessionController
import com.dalvitro.evovoice.ui.AcceptedScreen
import com.dalvitro.evovoice.ui.FeedbackScreen
import com.dalvitro.evovoice.ui.FileConfirmScreen
import com.dalvitro.evovoice.ui.HomeScreen
import com.dalvitro.evovoice.ui.InboxScreen
import com.dalvitro.evovoice.ui.LicensesScreen
import com.dalvitro.evovoice.ui.LiveScreen
import com.dalvitro.evovoice.ui.PlayerScreen
import com.dalvitro.evovoice.ui.PreparingScreen
import com.dalvitro.evovoice.ui.RecordingScreen
import com.dalvitro.evovoice.ui.RecordingsScreen
import com.dalvitro.evovoice.ui.RequirementsScreen
import com.dalvitro.evovoice.ui.SettingsScreen
import com.dalvitro.evovoice.ui.SettingsUi
import com.dalvitro.evovoice.ui.TranscriptScreen
import com.dalvitro.evovoice.ui.TranscriptUi
import com.dalvitro.evovoice.ui.FailedScreen
import com.dalvitro.evovoice.ui.SpeakerNameDialog
import com.dalvitro.evovoice.ui.emptyRecordingsUi
import com.dalvitro.evovoice.update.UpdateBanner
import com.dalvitro.evovoice.update.UpdateBannerPolicy
import com.dalvitro.evovoice.update.UpdateFeature

class MainActivity : ComponentActivity() {
    private var session: RecordingSessionController? = null
    private var player: RecordingPlayer? = null
    private var form: FileUploadForm? = null

    private lateinit var tokens: TokenStore
    private lateinit var requirements: RequirementsController
    private lateinit var updates: UpdateFeature

    // Picks the screen from the current state and builds it from its model and callbacks.
    @Composable
    private fun AppContent() {
        // Each branch composes exactly one screen. The Live, Recording, FileConfirm and Player
        // branches compose nothing while their ui or player is null, so the window stays empty
        // until that state is set.
        when (val screen = getScreen()) {
            Screen.Home -> HomeScreen(
                HomeModel(getMic()),
                { requestStart(ConsentPurpose.RECORD) },
                { requestStart(ConsentPurpose.FILE) },
                { setScreenTracking(Screen.Settings) },
                {
                    // The "package" scheme with this app's own package name opens the system
                    // details page for this app, where permissions are granted.
                    startActivity(
                        Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", packageName, null),
                        ),
                    )
                },
                getBadgeText(),
                getBadgeCount(),
                { setScreenTracking(Screen.Inbox) },
                if (getBannerDismissed()) {
                    UpdateBanner.None
                } else {
                    // A dismissed banner wins over everything. Without install permission no
                    // banner is shown even when an update is known.
                    if (updates.canInstall) {
                        UpdateBannerPolicy.banner(updates.baseUrl, getHomeUpdate(), getHomeDownloaded())
                    } else {
                        UpdateBanner.None
                    }
                },
                { updates.installUpdate() },
                { setBannerDismissed(true) },
                if (getLiveAvailable()) {
                    { requestStart(ConsentPurpose.LIVE) }
                } else {
                    // A null callback removes the live entry when live is unavailable. The next
                    // argument passes the inverse of the same flag.
                    null
                },
                getLiveAvailable().not(),
            )

            Screen.Live -> getLiveUi()?.let { ui ->
                LiveScreen(
                    ui,
                    { leaveLive() },
                    { liveAct { it.stop() } },
                    { liveAct { it.leaveUnsent() } },
                    {
                        // The transcript action does nothing until the live ui has a recording id.
                        // Live is left before the transcript opens.
                        ui.recordingId?.let { id ->
                            leaveLive()
                            startTranscript(id, null, false)
                        }
                    },
                    { liveAct { it.refreshSummary() } },
                    {
                        // Live is left first so the restart goes through the consent request
                        // afresh.
                        leaveLive()
                        requestStart(ConsentPurpose.LIVE)
                    },
                )
            }

            Screen.Recording -> getSessionUi()?.let { ui ->
                RecordingScreen(
                    ui,
                    { session?.stop() },
                    { session?.cancel() },
                    { requestStart(ConsentPurpose.RETRY) },
                    {
                        // Does nothing when the session has no recording id yet.
                        session?.recordingId?.let { startTranscript(it, null, false) }
                    },
                )
            }

            is Screen.FileConfirm -> getFormUi()?.let { ui ->
                val uploadForm = form
                // The form is read once per composition. Every edit mutates it and then calls
                // publishForm(), so the shown ui follows the form only through that call.
                FileConfirmScreen(
                    line = fileLine(screen.source),
                    form = ui,
                    onToggle = {
                        uploadForm?.setToggle(it)
                        publishForm()
                    },
                    onText = {
                        uploadForm?.setText(it)
                        publishForm()
                    },
                    onStepUp = {
                        uploadForm?.increment()
                        publishForm()
                    },
                    onStepDown = {
                        uploadForm?.decrement()
                        publishForm()
                    },
                    onSubmit = { submitFile(screen.source) },
                    onSelectOther = {
                        goHome()
                        requestStart(ConsentPurpose.FILE)
                    },
                )
            }

            is Screen.Accepted -> AcceptedScreen(
                screen.fileLine,
                screen.speakerCount,
                { startTranscript(screen.recordingId, null, false) },
                { setScreen(Screen.Home) },
                { setScreenTracking(Screen.Inbox) },
            )

            // The version name and code are fixed literals here, not read from the package. The
            // account claims are remembered without a key, so they are read once while this branch
            // stays composed and do not follow a token change made meanwhile.
            Screen.Settings -> SettingsScreen(
                SettingsUi(
                    version = "0.0.1-dev.513",
                    code = 513,
                    androidUpdates = updates.enabled,
                    update = getSettingsUpdate(),
                    install = getInstallState(),
                    autoDownload = getAutoUpdate().autoDownload,
                    autoInstall = getAutoUpdate().autoInstall,
                    systemNotificationBlocked = getAutoUpdate().systemNotification,
                    canInstall = updates.canInstall,
                    localCount = getLocalCount(),
                    localBytes = getLocalBytes(),
                    localCleared = getLocalCleared(),
                    profile = tokens.profile(),
                    account = remember { AccountClaimsReader.read(tokens.load()?.idToken) },
                    consentGiven = getConsentGiven(),
                    consentWithdrawn = getConsentWithdrawn(),
                    reportingAvailable = FeedbackConfig.baseUrl != null,
                    privacyAvailable = privacyUrl() != null,
                ),
                { setScreenTracking(Screen.Recordings) },
                { setScreenTracking(Screen.Inbox) },
                { setScreenTracking(Screen.Licenses) },
                { on -> saveAutoUpdate(getAutoUpdate().copy(autoDownload = on)) },
                { on -> saveAutoUpdate(getAutoUpdate().copy(autoInstall = on)) },
                { on -> onSystemNotificationToggle(on) },
                { SystemSettings.openNotificationSettings(this) },
                { clearLocalRecordings() },
                { updates.checkNow() },
                { updates.downloadUpdate() },
                { updates.installUpdate() },
                { updates.openUpdatePage() },
                { privacyUrl()?.let { openBrowser(it) } },
                { setScreenTracking(Screen.Feedback) },
            )

            Screen.Recordings -> {
                // A missing recordings ui falls back to an empty one, so this screen always
                // composes. Back goes to the stored return screen, or Settings when none is
                // stored. The library-session result is ignored.
                val ui = getRecordingsUi() ?: emptyRecordingsUi()
                RecordingsScreen(
                    ui,
                    { setScreen(getReturnTo() ?: Screen.Settings) },
                    { refreshRecordings() },
                    { id -> librarySession?.let { it(id) { _, _, _ -> } } },
                    { recording -> openPlayer(recording) },
                    { id -> shareRecording(id) },
                    { plan -> exportSelected(plan) },
                )
            }

            is Screen.Player -> player?.let { playing ->
                PlayerScreen(
                    screen.fileName,
                    playing,
                    { setScreen(Screen.Recordings) },
                    { removeLocalCopy(screen.recordingId) },
                )
            }

            Screen.Licenses -> {
                val entries = getLicenseList()
                // Back from licenses always returns to Settings, whatever screen opened it.
                LicensesScreen(entries) { setScreen(Screen.Settings) }
            }

            // Changing the kind or the text also clears any earlier error, so a stale error is not
            // shown against an edited draft.
            Screen.Feedback -> FeedbackScreen(
                getFeedbackUi(),
                { setScreen(Screen.Settings) },
                { kind -> setFeedbackUi(getFeedbackUi().copy(draft = getFeedbackUi().draft.copy(kind = kind), error = null)) },
                { text -> setFeedbackUi(getFeedbackUi().copy(draft = getFeedbackUi().draft.copy(text = text), error = null)) },
                { feedbackAct { submitFeedback(it) } },
            )

            Screen.Inbox -> {
                val ui = getInboxUi() ?: emptyInboxUi()
                // Library rows open through the library session, and its result is ignored. Other
                // rows open the transcript directly.
                InboxScreen(
                    ui,
                    { setScreen(Screen.Home) },
                    { refreshInbox() },
                    { if (it.isLibrary) librarySession?.let { start -> start(it.recordingId) { _, _, _ -> } } else startTranscript(it.recordingId) },
                    { setScreen(Screen.Recordings) },
                    { dismissFailure(it) },
                    { clearFailures() },
                )
            }

            is Screen.Transcript -> {
                // The current transcript shown under the opened row's name, or a LOADING
                // placeholder while none exists yet.
                val engine = getTranscriptUi()?.copy(fileName = screen.fileName)
                // The transcript carries the opened row's file name, not the engine's. While it is
                // PREPARING the preparing screen is shown, with WAITING when no stage is set. A
                // retry passes the current transcript as the preset.
                if (engine != null && engine.state == TranscriptState.PREPARING) {
                    PreparingScreen(
                        engine.stage ?: PreparingStage.WAITING,
                        engine.inlineError,
                        { setScreen(getReturnTo() ?: Screen.Home) },
                        { refreshAuthenticated(screen.recordingId) { startTranscript(it, preset = engine) } },
                        { setScreenTracking(Screen.Inbox) },
                    )
                } else {
                    val ui = engine
                        ?: TranscriptUi(
                            TranscriptState.LOADING,
                            screen.fileName,
                            null,
                            emptyMap(),
                            false,
                            null,
                        )
                    // Unlike the preparing screen, a retry here restarts without a preset.
                    TranscriptScreen(
                        ui,
                        { setScreen(getReturnTo() ?: Screen.Home) },
                        { copyTranscriptText() },
                        { refreshAuthenticated(screen.recordingId) { startTranscript(it) } },
                        { speaker ->
                            setRenameFailed(false)
                            // The failure flag is cleared before the dialog opens so an earlier
                            // failed rename is not shown for a new speaker.
                            setRenameSpeaker(speaker)
                        },
                        { openRequirements(screen) },
                        { openRequirements(screen) },
                    )
                }
                // The rename dialog is composed after either screen, so it can appear over the
                // preparing or the transcript screen. Names come from the stored transcript and
                // fall back to an empty map when none exists.
                val editing = getRenameSpeaker()
                val names = getTranscriptUi()?.names ?: emptyMap()
                if (editing != null) {
                    SpeakerNameDialog(
                        speaker = editing,
                        names = names,
                        failed = getRenameFailed(),
                        onSave = { saveSpeakerName(editing, it) },
                        onClose = {
                            setRenameSpeaker(null)
                            setRenameFailed(false)
                        },
                    )
                }
            }

            is Screen.FailedNotice -> FailedScreen(
                screen.fileName,
                screen.errorCode,
                { setScreen(Screen.Home) },
                { requestStart(ConsentPurpose.FILE) },
            )

            is Screen.Requirements -> RequirementsScreen(
                requirements,
                { setScreen(screen.returnTo) },
                { requirement, granted -> onRequirementResult(requirement, granted) },
            )
        }
    }

}
