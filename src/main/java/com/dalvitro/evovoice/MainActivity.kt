package com.dalvitro.evovoice

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import com.dalvitro.evovoice.auth.AccountClaimsReader
import com.dalvitro.evovoice.auth.AccountPendingGate
import com.dalvitro.evovoice.auth.AuthProfile
import com.dalvitro.evovoice.auth.BeginFailure
import com.dalvitro.evovoice.auth.BeginResult
import com.dalvitro.evovoice.auth.CallbackFailure
import com.dalvitro.evovoice.auth.CallbackResult
import com.dalvitro.evovoice.auth.EncryptedKeyValueStore
import com.dalvitro.evovoice.auth.KeyValueStore
import com.dalvitro.evovoice.auth.LoginController
import com.dalvitro.evovoice.auth.OidcClient
import com.dalvitro.evovoice.auth.OidcConfig
import com.dalvitro.evovoice.auth.PendingRecheck
import com.dalvitro.evovoice.auth.RedirectSpec
import com.dalvitro.evovoice.auth.SharedPreferencesStore
import com.dalvitro.evovoice.auth.TokenStore
import com.dalvitro.evovoice.connection.ConnectionLabel
import com.dalvitro.evovoice.connection.ConnectionRuntime
import com.dalvitro.evovoice.connection.isConnectionLoss
import com.dalvitro.evovoice.consent.ConsentOutbox
import com.dalvitro.evovoice.consent.ConsentPurpose
import com.dalvitro.evovoice.consent.ConsentStage
import com.dalvitro.evovoice.consent.ConsentSync
import com.dalvitro.evovoice.consent.LiveConsentSource
import com.dalvitro.evovoice.consent.RecordingConsent
import com.dalvitro.evovoice.device.AudioRecorder
import com.dalvitro.evovoice.device.ContentSource
import com.dalvitro.evovoice.device.LiveSegmentRecorder
import com.dalvitro.evovoice.device.LocalRecordings
import com.dalvitro.evovoice.device.RecordingPlayer
import com.dalvitro.evovoice.device.SystemSettings
import com.dalvitro.evovoice.feedback.Diagnostics
import com.dalvitro.evovoice.feedback.FeedbackApi
import com.dalvitro.evovoice.feedback.FeedbackConfig
import com.dalvitro.evovoice.feedback.FeedbackCopy
import com.dalvitro.evovoice.feedback.FeedbackResult
import com.dalvitro.evovoice.licenses.LicenseEntry
import com.dalvitro.evovoice.licenses.LicenseLoader
import com.dalvitro.evovoice.live.LiveApi
import com.dalvitro.evovoice.live.LiveAvailability
import com.dalvitro.evovoice.live.LiveNotice
import com.dalvitro.evovoice.live.LivePhase
import com.dalvitro.evovoice.live.LiveRecordingService
import com.dalvitro.evovoice.live.LiveResume
import com.dalvitro.evovoice.live.LiveSessionController
import com.dalvitro.evovoice.live.LiveUi
import com.dalvitro.evovoice.live.SegmentFiles
import com.dalvitro.evovoice.log.AppBuild
import com.dalvitro.evovoice.log.CountBand
import com.dalvitro.evovoice.log.LogCode
import com.dalvitro.evovoice.log.LogEvent
import com.dalvitro.evovoice.log.LogStage
import com.dalvitro.evovoice.log.SafeLog
import com.dalvitro.evovoice.log.SizeBand
import com.dalvitro.evovoice.notice.AesGcmNameCipher
import com.dalvitro.evovoice.notice.DeleteOutcome
import com.dalvitro.evovoice.notice.DismissedNotices
import com.dalvitro.evovoice.notice.InboxState
import com.dalvitro.evovoice.notice.LiveNoticeSource
import com.dalvitro.evovoice.notice.NoticeCopy
import com.dalvitro.evovoice.notice.NoticeFormat
import com.dalvitro.evovoice.notice.NoticeInbox
import com.dalvitro.evovoice.notice.OpenTarget
import com.dalvitro.evovoice.notice.PreparingStage
import com.dalvitro.evovoice.notice.RecordingList
import com.dalvitro.evovoice.notice.SpeakerNames
import com.dalvitro.evovoice.notice.TranscriptState
import com.dalvitro.evovoice.notice.TranscriptView
import com.dalvitro.evovoice.push.PushEntry
import com.dalvitro.evovoice.push.PushIntents
import com.dalvitro.evovoice.push.PushPermissionPolicy
import com.dalvitro.evovoice.push.PushPrefs
import com.dalvitro.evovoice.push.PushRegistrar
import com.dalvitro.evovoice.push.PushTarget
import com.dalvitro.evovoice.requirements.LivePermitSource
import com.dalvitro.evovoice.requirements.LiveRecordingChoices
import com.dalvitro.evovoice.requirements.LiveRequirementSetsSource
import com.dalvitro.evovoice.requirements.RequirementsController
import com.dalvitro.evovoice.session.FileUploadForm
import com.dalvitro.evovoice.session.HomeModel
import com.dalvitro.evovoice.session.MicPermission
import com.dalvitro.evovoice.session.RecordingSessionController
import com.dalvitro.evovoice.session.RecordingStatusApi
import com.dalvitro.evovoice.session.SessionState
import com.dalvitro.evovoice.session.StatusResult
import com.dalvitro.evovoice.session.StatusSource
import com.dalvitro.evovoice.session.UiCopy
import com.dalvitro.evovoice.session.Uploader
import com.dalvitro.evovoice.ui.AcceptedScreen
import com.dalvitro.evovoice.ui.AccountPendingScreen
import com.dalvitro.evovoice.ui.AccountPendingUi
import com.dalvitro.evovoice.ui.AppNavBar
import com.dalvitro.evovoice.ui.ConnectionStatusBar
import com.dalvitro.evovoice.ui.ConsentTermsDialog
import com.dalvitro.evovoice.ui.EvoVoiceTheme
import com.dalvitro.evovoice.ui.FailedScreen
import com.dalvitro.evovoice.ui.FeedbackScreen
import com.dalvitro.evovoice.ui.FeedbackUi
import com.dalvitro.evovoice.ui.FileConfirmScreen
import com.dalvitro.evovoice.ui.FormUi
import com.dalvitro.evovoice.ui.HomeScreen
import com.dalvitro.evovoice.ui.InboxScreen
import com.dalvitro.evovoice.ui.InboxUi
import com.dalvitro.evovoice.ui.LicensesScreen
import com.dalvitro.evovoice.ui.LiveScreen
import com.dalvitro.evovoice.ui.LoginInfoScreen
import com.dalvitro.evovoice.ui.LoginRules
import com.dalvitro.evovoice.ui.LoginScreen
import com.dalvitro.evovoice.ui.LoginUi
import com.dalvitro.evovoice.ui.ParticipantsDialog
import com.dalvitro.evovoice.ui.PlayerScreen
import com.dalvitro.evovoice.ui.PreparingScreen
import com.dalvitro.evovoice.ui.PrivacyLink
import com.dalvitro.evovoice.ui.RecordingScreen
import com.dalvitro.evovoice.ui.RecordingsScreen
import com.dalvitro.evovoice.ui.RecordingsUi
import com.dalvitro.evovoice.ui.RequirementsScreen
import com.dalvitro.evovoice.ui.SessionUi
import com.dalvitro.evovoice.ui.SettingsScreen
import com.dalvitro.evovoice.ui.SettingsUi
import com.dalvitro.evovoice.ui.SpeakerNameDialog
import com.dalvitro.evovoice.ui.Tab
import com.dalvitro.evovoice.ui.TranscriptScreen
import com.dalvitro.evovoice.ui.TranscriptUi
import com.dalvitro.evovoice.ui.contentMaxWidth
import com.dalvitro.evovoice.ui.copy
import com.dalvitro.evovoice.ui.emptyRecordingsUi
import com.dalvitro.evovoice.ui.fileSummaryLine
import com.dalvitro.evovoice.ui.loginInfoConsumesBack
import com.dalvitro.evovoice.ui.loginInfoOpenAfterSignIn
import com.dalvitro.evovoice.ui.loginInfoUpdate
import com.dalvitro.evovoice.ui.loginInfoVisible
import com.dalvitro.evovoice.ui.micPermissionFor
import com.dalvitro.evovoice.ui.pendingNoticeKey
import com.dalvitro.evovoice.ui.restoreFailedBecauseServerUnreachable
import com.dalvitro.evovoice.update.AutoUpdatePrefs
import com.dalvitro.evovoice.update.AutoUpdateSettings
import com.dalvitro.evovoice.update.InstallState
import com.dalvitro.evovoice.update.UpdateBanner
import com.dalvitro.evovoice.update.UpdateBannerPolicy
import com.dalvitro.evovoice.update.UpdateCheck
import com.dalvitro.evovoice.update.UpdateDownloadJobService
import com.dalvitro.evovoice.update.UpdateFeature
import com.dalvitro.evovoice.upload.AbandonableUploads
import com.dalvitro.evovoice.upload.SpeakerCountInput
import com.dalvitro.evovoice.upload.UploadError
import com.dalvitro.evovoice.upload.UploadOutcome
import com.dalvitro.evovoice.upload.UploadRequest
import com.dalvitro.evovoice.upload.UploadResumeStore
import com.dalvitro.evovoice.upload.VoiceCaller
import java.io.File
import java.time.ZoneId
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Activity result launchers are property initializers because registerForActivityResult must run
 * before the activity reaches STARTED, and initializers run during construction.
 */
class MainActivity : ComponentActivity() {
  private lateinit var resumeStore: UploadResumeStore
  private lateinit var autoUpdatePrefs: AutoUpdatePrefs
  // Work moves off the main thread.
  /**
   * Each single-thread executor runs its own tasks one at a time in submission order, so work on
   * one worker never overlaps itself, while separate workers can run at the same time.
   *
   * Each single-thread executor runs its tasks one at a time in submission order, so a show queued
   * in onStart and a hide queued in onStop apply in that order.
   *
   * Session steps run one at a time, in the order they were queued, and never wait behind
   * consent syncs or restore on ioWorker.
   */
  private val sessionWorker = Executors.newSingleThreadExecutor()

  /**
   * Bound to the main looper, so posted work runs on the main thread.
   */
  private val handler = Handler(Looper.getMainLooper())

  /**
   * Scheduled so it can run repeating or delayed tasks as well as one-off ones.
   */
  private val liveWorker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

  // Sign-in and stored tokens.
  private lateinit var tokens: TokenStore
  private lateinit var recordingConsent: RecordingConsent
  // The active recording session, if any.
  private var session: RecordingSessionController? = null
  // Permission and requirement handling.
  private lateinit var requirements: RequirementsController
  private var form: FileUploadForm? = null

  // Network and disk work runs here, never on the UI thread.
  /**
   * Restore and consent syncs share this worker, so a sync queued during restore runs after it.
   */
  private val ioWorker: ExecutorService = Executors.newSingleThreadExecutor()

  // Single-thread executor for notice and recording-list work (load, badge
  // confirm, open, remove).
  private val noticeWorker: ExecutorService = Executors.newSingleThreadExecutor()

  private val transcriptWorker = Executors.newSingleThreadExecutor()

  private lateinit var consentOutbox: ConsentOutbox
  private lateinit var consentSync: ConsentSync
  private var player: RecordingPlayer? = null
  private lateinit var recorder: AudioRecorder
  /**
   * Each value is held twice, as a State object and a delegated property over it, and both read
   * and write the same value, so Compose readers see writes from either side.
   */
  private val consentStageState = mutableStateOf(ConsentStage.NONE)
  private var consentStage by consentStageState
  /**
   * What the participants confirmation opens: a recording, a retry of the
   * current session, the file picker or a live session. A field, not a
   * parameter: the pre-record dialogs take no arguments.
   */
  private var consentPurpose: ConsentPurpose = ConsentPurpose.RECORD
  private val localCountState = mutableStateOf(0)
  private var localCount by localCountState
  private val localBytesState = mutableStateOf(0L)
  private var localBytes by localBytesState
  private val localClearedState = mutableStateOf<Int?>(null)
  private var localCleared by localClearedState
  private val consentGivenState = mutableStateOf(false)
  private var consentGiven by consentGivenState
  private val feedbackUiState = mutableStateOf<FeedbackUi>(FeedbackUi())
  private var feedbackUi by feedbackUiState
  private val licenseListState = mutableStateOf<List<LicenseEntry>?>(null)
  private var licenseList by licenseListState
  private val consentWithdrawnState = mutableStateOf(false)
  private var consentWithdrawn by consentWithdrawnState

  private lateinit var localRecordings: LocalRecordings
  private val signedInState = mutableStateOf(false)
  private var signedIn by signedInState

  // Connection state and its coordinator.
  private lateinit var connection: ConnectionRuntime
  private lateinit var login: LoginController

  // Uploads and the account-pending gate.
  private lateinit var accountGate: AccountPendingGate
  private var lastLoginProfile: AuthProfile? = null
  private val accountPendingState = mutableStateOf(false)
  private var accountPending by accountPendingState
  private val pendingUiState = mutableStateOf(AccountPendingUi())
  private var pendingUi by pendingUiState
  private val loginInfoOpenState = mutableStateOf(false)
  private var loginInfoOpen by loginInfoOpenState

  // --- live (realtime) subsystem ------------------------------------------------

  // Live transcription for the current run; null outside a transcribing recording.
  private var liveController: LiveSessionController? = null
  private val liveUiState = mutableStateOf<LiveUi?>(null)
  private var liveUi by liveUiState
  private val connectionLabelState = mutableStateOf(ConnectionLabel.NONE)
  private var connectionLabel by connectionLabelState
  /**
   * The handle to the scheduled task, kept so it can be cancelled.
   */
  private var liveTicker: ScheduledFuture<*>? = null

  private lateinit var liveResume: LiveResume
  /**
   * Plain fields, not Compose state, so changing them alone does not trigger recomposition.
   */
  private var liveServiceOn = false
  private var liveRecovering = false

  private val liveGate = LiveAvailability()
  private val liveAvailableState = mutableStateOf(true)
  private var liveAvailable by liveAvailableState
  private val screenState = mutableStateOf<Screen>(Screen.Home)
  private var screen by screenState
  private val micState = mutableStateOf(MicPermission.NOT_DETERMINED)
  private var mic by micState

  // --- push subsystem -----------------------------------------------------------

  private lateinit var pushPrefs: PushPrefs
  private lateinit var pushRegistrar: PushRegistrar
  /**
   * A single thread runs push submissions one at a time, in the order they were submitted, and
   * keeps them off the UI thread.
   */
  private val pushWorker = Executors.newSingleThreadExecutor()

  // A push deep link held until sign-in resolves.
  /** A push target held until the session restore resolves; dropped when it fails. */
  private var pendingPushTarget: PushTarget? = null

  private val sessionUiState = mutableStateOf<SessionUi?>(null)
  private var sessionUi by sessionUiState
  private val formUiState = mutableStateOf<FormUi?>(null)
  private var formUi by formUiState
  private val inboxUiState = mutableStateOf<InboxUi?>(null)
  private var inboxUi by inboxUiState
  private val recordingsUiState = mutableStateOf<RecordingsUi?>(null)
  private var recordingsUi by recordingsUiState
  private val badgeTextState = mutableStateOf<String?>(null)
  private var badgeText by badgeTextState
  private val badgeCountState = mutableStateOf(0)
  private var badgeCount by badgeCountState
  private val transcriptUiState = mutableStateOf<TranscriptUi?>(null)
  private var transcriptUi by transcriptUiState
  private val renameSpeakerState = mutableStateOf<String?>(null)
  private var renameSpeaker by renameSpeakerState
  private val renameFailedState = mutableStateOf(false)
  private var renameFailed by renameFailedState
  private lateinit var speakerNames: SpeakerNames

  // --- update subsystem ---------------------------------------------------------

  // App update feature.
  private lateinit var updates: UpdateFeature
  // The version auto-install has already been launched for this run, so a
  // refresh that republishes the same Ready banner cannot re-launch the
  // unattended installer on its own.
  private var autoInstallPrompted: String? = null
  // Set when an install is requested from a notification; cleared once the
  // install launches.
  private var installRequestedByNotification = false
  private val settingsUpdateState = mutableStateOf<UpdateCheck?>(null)
  private var settingsUpdate by settingsUpdateState
  private val installStateState = mutableStateOf<InstallState>(InstallState.Idle)
  private var installState by installStateState
  private val autoUpdateState = mutableStateOf(AutoUpdateSettings())
  private var autoUpdate by autoUpdateState
  private val homeUpdateState = mutableStateOf<UpdateCheck?>(null)
  private var homeUpdate by homeUpdateState
  private val homeDownloadedState = mutableStateOf<String?>(null)
  private var homeDownloaded by homeDownloadedState
  private val bannerDismissedState = mutableStateOf(false)
  private var bannerDismissed by bannerDismissedState

  // --- inbox subsystem ----------------------------------------------------------

  private lateinit var inbox: NoticeInbox
  private lateinit var recordings: RecordingList
  private var transcript: TranscriptView? = null
  private lateinit var dismissedNotices: DismissedNotices

  // --- misc state ---------------------------------------------------------------

  private val busyState = mutableStateOf(false)
  private var busy by busyState
  private val noticeState = mutableStateOf(Notice.NONE)
  private var notice by noticeState
  /**
   * Read and cleared by the microphone permission callback; when pendingStart is set, pendingLive
   * chooses a live start over a normal session.
   */
  /** A recording the user asked to start, held until the mic grant lands. */
  private var pendingStart = false
  private var pendingLive = false
  private val restoringState = mutableStateOf(false)

  // --- visibility + lifecycle ---------------------------------------------------

  private var restoring by restoringState
  // A file upload held after a connection loss, re-run when the connection returns.
  // Volatile: written on the io worker, read from connection callbacks.
  /**
   * Volatile so a value written on one thread is seen by a read on another without extra locking.
   */
  @Volatile
  private var pendingFile: (() -> Unit)? = null
  /**
   * A plain field, not observed by Compose.
   */
  private var visible = false
  /** A recording awaiting re-authentication; resumed once the user logs in. */
  private var pendingResume: Boolean = false

  private lateinit var uploads: AbandonableUploads

  // --- permission and picker launchers ------------------------------------------

  /** Microphone permission; on a grant, starts whatever the user asked to start. */
  private val micLauncher =
    registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
      mic = computeMic()
      // Starts only when the user granted the permission and a start was actually requested; a
      // grant with no pending request starts nothing.
      if (granted && pendingStart) {
        if (pendingLive) startLive() else startSession()
      }
      // Both flags are cleared after every answer, grant or denial, so a later grant cannot start
      // an action left over from an earlier request.
      pendingStart = false
      pendingLive = false
    }

  // Notification permission; the answer is kept in the auto-update settings.
  private val notificationPermissionLauncher =
    registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
      // Record the answer either way.
      saveAutoUpdate(autoUpdate.copy(systemNotification = granted))
    }

  // The result is not used.
  private val pushPermissionLauncher =
    registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

  // Opens the picked document, if the user chose one.
  private val pickLauncher =
    registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
      if (uri != null) openPickedFile(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = SharedPreferencesStore(applicationContext)
        // The key is fetched lazily by the lambda each time the cipher needs it, not captured at
        // construction.
        val tokenCipher = AesGcmNameCipher { MainWiring.tokenKey() }
        // Tokens live in their own preferences file and pass through the cipher; the other stores
        // below share the default preferences.
        val secureStore = EncryptedKeyValueStore(
            SharedPreferencesStore(applicationContext, "evo_voice_auth_enc"),
            tokenCipher,
        )
        tokens = TokenStore(secureStore)
        resumeStore = UploadResumeStore(prefs)
        uploads = AbandonableUploads(resume = resumeStore)
        recordingConsent = RecordingConsent(prefs)
        liveResume = LiveResume(prefs)
        consentOutbox = ConsentOutbox(prefs)
        // Local consent, the pending outbox and the live source are joined here, so all three are
        // built before it.
        consentSync = ConsentSync(recordingConsent, consentOutbox, LiveConsentSource(::caller))
        dismissedNotices = DismissedNotices(prefs)
        recorder = MainWiring.recorder(applicationContext)
        speakerNames = SpeakerNames(
            SharedPreferencesStore(applicationContext, "evo_voice_speakers"),
            AesGcmNameCipher { MainWiring.nameKey() },
        )
        inbox = newInbox()
        recordings = newRecordings()
        localRecordings = LocalRecordings(File(filesDir, "recordings-kept"))
        // The sets, permits and choices sources are passed as factories, so each is created only
        // when the controller asks for it.
        requirements =
            RequirementsController(
                source = { LiveRequirementSetsSource(::caller) },
                // Speaker names for a recording's voices.
                speakerNames = { recordingId, voices -> speakerNames.forRecording(recordingId, voices) },
                // Whether this device keeps a local file for the recording.
                hasLocalCopy = { id -> localRecordings.fileFor(id) != null },
                runOnUi = { action -> runOnUiThread(action) },
                onUnauthorized = ::requirementsUnauthorized,
                permitSource = { LivePermitSource(::caller) },
                recordingChoices =
                    {
                        LiveRecordingChoices(
                            LiveNoticeSource(::caller),
                        )
                    },
            )

        // Auto-update: the remembered setting is read into state; the update
        // feature comes from MainWiring.
        autoUpdatePrefs = AutoUpdatePrefs(SharedPreferencesStore(applicationContext, "evo_voice_update"))
        // The setting is read before the feature exists; the same value is handed to
        // updates.schedule at the end of onCreate.
        autoUpdate = autoUpdatePrefs.read()
        updates = MainWiring.updateFeature(this)

        val oidc: (OidcConfig) -> OidcClient =
            { config -> OidcClient(config, MainWiring.oidcTransport()) }
        login =
            LoginController(
                targets = MainWiring.targets,
                tokens = tokens,
                clientFor = oidc,
            )
        // The gate needs both the token store and the login controller, so it is built after them.
        accountGate = AccountPendingGate(tokens, login)
        pushPrefs = PushPrefs(SharedPreferencesStore(applicationContext, PushEntry.PREFS_FILE))
        pushRegistrar =
            PushRegistrar(
                runtime = MainWiring.push(applicationContext),
                prefs = pushPrefs,
                http = { MainWiring.voiceHttp() },
                appVersion = "0.0.1-dev.513",
                // Runs off the UI thread, on the push worker.
                execute = { action -> pushWorker.execute(action) },
            )

        // These run only after every store and controller above is assigned, because lateinit
        // fields throw if they are read before assignment.
        setupConnection()
        restoreSession(prefs, secureStore)
        mic = computeMic()

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                // The login overlay is checked first, so Back closes it even when Home is showing
                // underneath.
                override fun handleOnBackPressed() {
                    // The login info overlay consumes Back first (closes it).
                    if (loginInfoConsumesBack(loginInfoOpen, signedIn)) {
                        loginInfoOpen = false
                        return
                    }
                    // On Home, Back goes to the system (leaves the app);
                    // elsewhere it pops one level.
                    if (screen == Screen.Home) {
                        // Back is re-dispatched with this callback disabled so the dispatcher
                        // skips it and falls through to the system; otherwise it would call this
                        // same handler again. It is re-enabled at once so the next Back on Home
                        // reaches this handler.
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                        isEnabled = true
                    } else {
                        goBack()
                    }
                }
            },
        )

        setContent {
            EvoVoiceTheme {
                // The root keeps clear of the status bar and display cutout; the
                // connection label sits above the content Box. While restoring, a
                // blank frame is held in the page area.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .statusBarsPadding()
                        .displayCutoutPadding(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The live connection status at the top of the page.
                    ConnectionStatusBar(connectionLabel)
                    // weight(1f) gives the page all the height left under the status bar.
                    Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                        when {
                            // While restoring, an empty box is shown so neither the login page nor
                            // the app frame appears before the session state is known.
                            restoring -> Box(Modifier.fillMaxSize())
                            // Signed out: the login page.
                            !signedIn -> LoginContent()
                            else -> AppFrame()
                        }
                    }
                }
            }
        }

        handleCallback(intent)
        handlePushIntent(intent)
        // Set when a download notification's install action launched the activity.
        installRequestedByNotification = intent.getBooleanExtra(UpdateDownloadJobService.EXTRA_INSTALL_UPDATE, false)
        updates.schedule(autoUpdate)
        checkForUpdateAtStart()
    }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replaces the stored intent so later getIntent() calls see this one, not the one the activity
    // was first launched with.
    setIntent(intent)
    handleCallback(intent)
    handlePushIntent(intent)
    // The activity is already alive, so onCreate won't run again to start the install.
    if (intent.getBooleanExtra(UpdateDownloadJobService.EXTRA_INSTALL_UPDATE, false)) {
      installRequestedByNotification = true
      restoreDownloadedUpdate()
    }
  }

  override fun onStart() {
    super.onStart()
    visible = true
    connection.foreground()
    // A local copy lets the lambda capture one fixed controller even if the field is reassigned
    // before the task runs.
    val controller = session
    if (controller != null) {
      sessionWorker.execute { controller.visible = true }
    }
    // Transcript work runs off the main thread.
    val tv = transcript
    if (tv != null) {
      transcriptWorker.execute {
        // now() is read when the task runs on the worker, not when onStart was called.
        tv.setVisible(true, now())
        publishTranscript(tv)
        checkTranscriptAuth(tv)
      }
    }
    refreshBadge()
    scheduleTimer()
    if (autoUpdate.autoInstall) {
      restoreDownloadedUpdate()
    }
  }

  override fun onStop() {
    visible = false
    connection.background()
    val controller = session
    if (controller != null) {
      sessionWorker.execute { controller.visible = false }
    }
    val tv = transcript
    if (tv != null) {
      transcriptWorker.execute { tv.setVisible(false, now()) }
    }
    player?.pause()
    // Drop any UI callbacks still queued for the now hidden activity.
    handler.removeCallbacksAndMessages(null)
    super.onStop()
  }

  override fun onResume() {
    super.onResume()
    mic = computeMic()
    if (screen == Screen.Home) enterHomeForLive()
    recoverLiveIfAny()
  }

  override fun onDestroy() {
    connection.stop()
    // false lets a tick already running finish instead of interrupting it.
    liveTicker?.cancel(false)
    // Suspend the live session and stop its service on the live worker; queued work still runs after shutdown().
    liveController?.let { c ->
      liveWorker.execute {
        c.suspendForExit()
        LiveRecordingService.stop(applicationContext)
      }
    }
    liveWorker.shutdown()
    player?.release()
    // Cleared so later player?.pause() calls skip the released instance.
    player = null
    sessionWorker.shutdown()
    ioWorker.shutdown()
    noticeWorker.shutdown()
    transcriptWorker.shutdown()
    pushWorker.shutdown()
    requirements.shutdown()
    updates.close()
    super.onDestroy()
  }

    // Shows the account-pending screen, or the main layout with its navigation bar.
    @Composable
    private fun AppFrame() {
        // While the account is pending, this screen replaces the whole layout, so no navigation
        // bar or consent dialogs are shown.
        if (accountPending) {
            AccountPendingScreen(pendingUi, ::recheckAccount, ::signOut)
            return
        }
        // Screens other than these three map to null, which hides the navigation bar.
        val tab = when (screen) {
            Screen.Home -> Tab.HOME
            Screen.Recordings -> Tab.LIST
            Screen.Settings -> Tab.SETTINGS
            else -> null
        }
        // Without a navigation bar, the column pads itself for the system navigation bar instead.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .then(if (tab == null) Modifier.navigationBarsPadding() else Modifier),
        ) {
            // weight(1f) gives the content all height left above the bar; the inner box caps its
            // width and centres it.
            Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                Box(
                    modifier = Modifier.widthIn(max = contentMaxWidth).fillMaxSize(),
                    contentAlignment = Alignment.TopStart,
                ) { AppContent() }
            }
            ConsentDialogs()
            if (tab != null) {
                AppNavBar(
                    current = tab,
                    onSelect = { t ->
                        when (t) {
                            Tab.HOME -> goHome()
                            Tab.LIST -> openRecordings()
                            Tab.SETTINGS -> openSettings()
                        }
                    },
                )
            }
        }
    }

    // Picks the screen from the current state and builds it from its model and callbacks.
    @Composable
    private fun AppContent() {
        // Each branch composes exactly one screen. The Live, Recording, FileConfirm and Player
        // branches compose nothing while their ui or player is null, so the window stays empty
        // until that state is set.
        when (val screen = this.screen) {
            Screen.Home -> HomeScreen(
                HomeModel(mic),
                { requestStart(ConsentPurpose.RECORD) },
                { requestStart(ConsentPurpose.FILE) },
                { requestMic() },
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
                badgeText,
                badgeCount,
                { openInbox() },
                if (bannerDismissed) {
                    UpdateBanner.None
                } else {
                    // A dismissed banner wins over everything. Without install permission no
                    // banner is shown even when an update is known.
                    if (updates.canInstall) {
                        UpdateBannerPolicy.banner(updates.baseUrl, homeUpdate, homeDownloaded)
                    } else {
                        UpdateBanner.None
                    }
                },
                { installFromBanner() },
                { bannerDismissed = true },
                if (liveAvailable) {
                    { requestStart(ConsentPurpose.LIVE) }
                } else {
                    // A null callback removes the live entry when live is unavailable. The next
                    // argument passes the inverse of the same flag.
                    null
                },
                liveAvailable.not(),
            )

            Screen.Live -> liveUi?.let { ui ->
                LiveScreen(
                    ui,
                    { leaveLive() },
                    { liveAct { stop() } },
                    { liveAct { leaveUnsent() } },
                    {
                        // The transcript action does nothing until the live ui has a recording id.
                        // Live is left before the transcript opens.
                        ui.recordingId?.let { id ->
                            leaveLive()
                            startTranscript(id, null, false)
                        }
                    },
                    { liveAct { refreshSummary() } },
                    {
                        // Live is left first so the restart goes through the consent request
                        // afresh.
                        leaveLive()
                        requestStart(ConsentPurpose.LIVE)
                    },
                )
            }

            Screen.Recording -> sessionUi?.let { ui ->
                RecordingScreen(
                    ui,
                    { goBack() },
                    { stopRecording() },
                    { requestStart(ConsentPurpose.RETRY) },
                    {
                        // Does nothing when the session has no recording id yet.
                        session?.recordingId?.let { startTranscript(it, null, false) }
                    },
                )
            }

            is Screen.FileConfirm -> formUi?.let { ui ->
                val uploadForm = form
                // The form is read once per composition. Every edit mutates it and then calls
                // publishForm(), so the shown ui follows the form only through that call.
                FileConfirmScreen(
                    fileLine = fileLine(screen.source),
                    ui = ui,
                    onToggle = {
                        uploadForm?.setToggle(it)
                        publishForm()
                    },
                    onText = {
                        uploadForm?.setText(it)
                        publishForm()
                    },
                    onIncrement = {
                        uploadForm?.increment()
                        publishForm()
                    },
                    onDecrement = {
                        uploadForm?.decrement()
                        publishForm()
                    },
                    onUpload = { submitFile(screen.source) },
                    onChooseAnother = {
                        goHome()
                        requestStart(ConsentPurpose.FILE)
                    },
                )
            }

            is Screen.Accepted -> AcceptedScreen(
                screen.fileLine,
                screen.speakerCount,
                { startTranscript(screen.recordingId, null, false) },
                { openInbox() },
                { goHome() },
            )

            // The version name and code are fixed literals here, not read from the package. The
            // account claims are remembered without a key, so they are read once while this branch
            // stays composed and do not follow a token change made meanwhile.
            Screen.Settings -> SettingsScreen(
                SettingsUi(
                    versionName = "0.0.1-dev.513",
                    versionCode = 513,
                    updateVisible = updates.enabled,
                    update = settingsUpdate,
                    install = installState,
                    autoDownload = autoUpdate.autoDownload,
                    autoInstall = autoUpdate.autoInstall,
                    systemNotification = autoUpdate.systemNotification,
                    canInstall = updates.canInstall,
                    localCount = localCount,
                    localBytes = localBytes,
                    clearedCount = localCleared,
                    accountProfile = tokens.profile(),
                    accountClaims = remember { AccountClaimsReader.read(tokens.load()?.idToken) },
                    consentGiven = consentGiven,
                    consentWithdrawn = consentWithdrawn,
                    feedbackVisible = FeedbackConfig.baseUrl != null,
                    privacyVisible = privacyUrl() != null,
                ),
                onBack = { goBack() },
                onCheckUpdate = { checkForUpdate() },
                onInstall = { installUpdate() },
                onAutoDownloadChange = { on -> saveAutoUpdate(autoUpdate.copy(autoDownload = on)) },
                onAutoInstallChange = { on -> saveAutoUpdate(autoUpdate.copy(autoInstall = on)) },
                onSystemNotificationChange = { on -> onSystemNotificationChange(on) },
                onOpenNotificationSettings = { SystemSettings.openNotificationSettings(this) },
                onSignOut = { signOut() },
                onClearLocal = { clearLocalCopies() },
                onWithdrawConsent = { withdrawConsent() },
                onOpenFeedback = { openFeedback() },
                onOpenUpdate = { updates.openUpdatePage() },
                onOpenPrivacy = { privacyUrl()?.let { openBrowser(it) } },
                onOpenLicenses = { openLicenses() },
            )

            Screen.Recordings -> {
                // A missing recordings ui falls back to an empty one, so this screen always
                // composes. Back goes where the system Back goes (goBack).
                val ui = recordingsUi ?: emptyRecordingsUi()
                RecordingsScreen(
                    ui,
                    { goBack() },
                    { reloadRecordings() },
                    { id -> openRecording(id) },
                    { recording -> openPlayer(recording) },
                    { id -> serverRemove(id) },
                    { id -> openRequirementsFromList(id) },
                )
            }

            is Screen.Player -> player?.let { playing ->
                PlayerScreen(
                    screen.fileName,
                    playing,
                    { goBack() },
                    { removeLocalCopy(screen.recordingId) },
                )
            }

            Screen.Licenses -> {
                // Back from licenses always returns to Settings, whatever screen opened it.
                LicensesScreen(licenseList) { goBack() }
            }

            // Changing the kind or the text also clears any earlier error, so a stale error is not
            // shown against an edited draft.
            Screen.Feedback -> FeedbackScreen(
                feedbackUi,
                { goBack() },
                { kind -> feedbackUi = feedbackUi.copy(draft = feedbackUi.draft.copy(kind = kind), resultKey = null) },
                { text -> feedbackUi = feedbackUi.copy(draft = feedbackUi.draft.copy(text = text), resultKey = null) },
                { sendFeedback() },
            )

            Screen.Inbox -> {
                val ui = inboxUi ?: emptyInboxUi()
                // A row opens through openNotice: marked read, then its transcript or its failure.
                InboxScreen(
                    ui,
                    { goBack() },
                    { reloadInbox() },
                    { openNotice(it.recordingId) },
                    { openRecordings() },
                    { dismissNotice(it) },
                    { dismissAllNotices() },
                    onMarkAll = { markAllNotices() },
                )
            }

            is Screen.Transcript -> {
                // The current transcript shown under the opened row's name, or a LOADING
                // placeholder while none exists yet.
                val shown = transcriptUi?.copy(fileName = screen.fileName)
                // The transcript carries the opened row's file name, not the engine's. While it is
                // PREPARING the preparing screen is shown, with WAITING when no stage is set. A
                // retry polls the server again at once.
                if (shown != null && shown.state == TranscriptState.PREPARING) {
                    PreparingScreen(
                        shown.stage ?: PreparingStage.WAITING,
                        shown.inlineError,
                        { goBack() },
                        { refreshTranscript() },
                        { openInbox() },
                    )
                } else {
                    val ui = shown
                        ?: TranscriptUi(
                            TranscriptState.LOADING,
                            screen.fileName,
                            null,
                            emptyMap(),
                            false,
                            null,
                        )
                    TranscriptScreen(
                        ui,
                        { goBack() },
                        { copyTranscriptText() },
                        { refreshTranscript() },
                        { speaker ->
                            renameFailed = false
                            // The failure flag is cleared before the dialog opens so an earlier
                            // failed rename is not shown for a new speaker.
                            renameSpeaker = speaker
                        },
                        { openRequirements(screen) },
                        { openRequirements(screen) },
                    )
                }
                // The rename dialog is composed after either screen, so it can appear over the
                // preparing or the transcript screen. Names come from the stored transcript and
                // fall back to an empty map when none exists.
                val editing = renameSpeaker
                val names = transcriptUi?.names ?: emptyMap()
                if (editing != null) {
                    SpeakerNameDialog(
                        speaker = editing,
                        names = names,
                        failed = renameFailed,
                        onSave = { saveSpeakerName(editing, it) },
                        onClose = {
                            renameSpeaker = null
                            renameFailed = false
                        },
                    )
                }
            }

            is Screen.FailedNotice -> FailedScreen(
                screen.fileName,
                screen.errorCode,
                { goHome() },
                { requestStart(ConsentPurpose.FILE) },
            )

            is Screen.Requirements -> RequirementsScreen(
                requirements,
                { goBack() },
                { recordingId, startSec -> playRequirementAt(recordingId, startSec) },
            )
        }
    }

  private fun now(): Long = System.currentTimeMillis()

  // ---------------- login ----------------

  @Composable
  private fun LoginContent() {
    // While the login-info screen is open it replaces the login screen.
    if (loginInfoVisible(loginInfoOpen, restoring, signedIn)) {
      LoginInfoContent()
      return
    }
    val message = when (notice) {
      Notice.NONE -> null
      Notice.CONFIG -> R.string.login_noRealm
      Notice.UNAVAILABLE ->
        if (connectionLabel == ConnectionLabel.OFFLINE)
          // Only the OFFLINE label gets the network message; every other label counts as
          // unreachable.
          R.string.login_error_network else R.string.login_error_unreachable
      Notice.BEGIN_FAILED, Notice.CALLBACK_FAILED -> R.string.login_error_generic
      Notice.CANCELLED -> R.string.login_error_cancelled
      Notice.BROWSER_UNAVAILABLE -> R.string.browser_unavailable
    }
    LoginScreen(
      ui = LoginUi(
        appName = stringResource(R.string.app_name),
        organizationLogin = true,
        devBuild = true,
        busy = busy,
        error = message?.let { stringResource(it) },
        errorWarning = notice == Notice.CANCELLED,
        versionName = "0.0.1-dev.513",
        privacyAvailable = privacyUrl() != null,
      ),
      onLogin = { realm -> startLogin(LoginRules.profileFor(realm, organizationLogin = true)) },
      onOpenVersion = ::openLoginInfo,
      onOpenPrivacy = { privacyUrl()?.let { openBrowser(it) } },
    )
  }

  // Shows the build's version and the update state.
  @Composable
  private fun LoginInfoContent() {
    LoginInfoScreen(
      versionName = "0.0.1-dev.513",
      versionCode = 513,
      updateVisible = updates.enabled,
      canInstall = updates.canInstall,
      update = loginInfoUpdate(settingsUpdate, homeUpdate),
      install = installState,
      onBack = { loginInfoOpen = false },
      onCheckUpdate = ::checkForUpdate,
      onInstall = { settingsUpdate = loginInfoUpdate(settingsUpdate, homeUpdate); installUpdate() },
      onOpenUpdate = { updates.openUpdatePage() },
    )
  }

  fun openLoginInfo() {
    loginInfoOpen = true
    // Each opening starts from Idle, so an earlier install state is not shown again.
    installState = InstallState.Idle
  }

  /**
   * The server says this account is waiting for approval. It may be called off the main
   * thread; the signed-in check runs on the UI thread, because the user may have signed
   * out before the answer arrived.
   */
  fun onServerSaysPending() = runOnUiThread {
    if (signedIn) accountPending = true
  }

  /**
   * The recheck on the pending screen: asks the account gate again and acts on the
   * outcome. Ignored while a check is already running.
   */
  fun recheckAccount() {
    if (pendingUi.checking) return
    // Marking the check as running before the work is queued makes a second tap return early
    // instead of starting another check.
    pendingUi = AccountPendingUi(checking = true)
    // The single-thread ioWorker runs rechecks one after another, off the main thread.
    ioWorker.execute {
      val outcome = accountGate.recheck()
      runOnUiThread {
        // The new pending UI always has checking cleared, whatever the outcome, so the recheck can
        // be used again.
        pendingUi = AccountPendingUi(notice = pendingNoticeKey(outcome))
        when (outcome) {
          // Approved: enter the app.
          PendingRecheck.ENTER -> {
            accountPending = false
            syncConsent()
            recoverLiveIfAny()
            resumeAfterLogin()
          }
          // Wrong account: sign out.
          PendingRecheck.SIGN_IN_AGAIN -> {
            signOutAndClear()
            signedIn = false
          }
          // Still waiting: stay locked.
          else -> Unit
        }
      }
    }
  }

  // ---------------- navigation ----------------

  fun goHome() {
    // Leaving a running recording tells the session.
    val s = session
    if (screen == Screen.Recording && s != null && sessionUi?.state == SessionState.RECORDING) {
      // The session is copied to a local first, so the worker calls back() on the session that was
      // recording even if the field changes before the task runs.
      sessionWorker.execute { s.back() }
    }
    leaveTranscript()
    screen = Screen.Home
    // Release any orientation lock set by another screen.
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    // Drop any pending delayed callbacks.
    handler.removeCallbacksAndMessages(null)
    mic = computeMic()
    enterHomeForLive()
    refreshBadge()
  }

  fun goBack() {
    when (val current = screen) {
      // A transcript returns to where it was opened from: the list, the inbox, or Home.
      is Screen.Transcript -> when {
        current.fromList -> openRecordings()
        current.fromNotice -> openInbox()
        else -> goHome()
      }
      // A failed recording came from the list or the inbox; back returns there.
      is Screen.FailedNotice -> if (current.fromList) openRecordings() else openInbox()
      // The player came from the list; back returns to it.
      is Screen.Player -> openRecordings()
      // The requirements screen records where it came from; closing returns there.
      is Screen.Requirements -> {
        requirements.close()
        if (current.from == Screen.Recordings) openRecordings() else screen = current.from
        // Back on the transcript, its polling timer runs again.
        scheduleTimer()
      }
      // These screens return to settings.
      Screen.Feedback, Screen.Licenses -> openSettings()
      // Back only leaves live when there is nothing running to stop.
      Screen.Live -> {
        // A null phase counts as nothing running; in any phase other than those listed, back
        // leaves the user on the live screen.
        val phase = liveUi?.phase
        if (phase == null || phase == LivePhase.FINISHED ||
          phase == LivePhase.START_FAILED || phase == LivePhase.IDLE) leaveLive()
      }
      else -> goHome()
    }
  }

  // ---------------- auth tokens ----------------

  fun currentToken(): String? {
    // With no stored tokens, null is returned and no refresh is attempted.
    val stored = tokens.load() ?: return null
    // Refresh once when the token is about to expire, then use whatever is current.
    if (stored.isExpiring(now() / 1000) && stored.refreshToken != null) {
      refreshSession()
      // The refresh result is not checked; the store is read again and its access token is
      // returned, which is null if nothing is stored by then.
      return tokens.load()?.accessToken
    }
    return stored.accessToken
  }

  fun refreshSession(): Boolean {
    val ok = login.refresh()
    // Tell the connection coordinator a fresh token is available.
    if (ok) connection.coordinator.tokenRefreshed()
    return ok
  }

  /**
   * A caller for the voice API of the signed-in profile's target, or null when there is no
   * profile or the target has no API base URL.
   */
  fun caller(): VoiceCaller? {
    val profile = tokens.profile() ?: return null
    val apiBaseUrl = MainWiring.targets.targetFor(profile)?.apiBaseUrl ?: return null
    return VoiceCaller(
      http = MainWiring.voiceHttp(),
      baseUrl = apiBaseUrl,
      tokenProvider = ::currentToken,
      reauth = ::refreshSession,
      onAccountPending = ::onServerSaysPending,
    )
  }

  /**
   * Uploads one recording. Without a caller the upload fails as unknown.
   */
  private fun upload(request: UploadRequest): UploadOutcome {
    // The caller is null when there is no profile or the target has no API base URL; no request is
    // sent then.
    val voiceCaller = caller() ?: return UploadOutcome.Failed(UploadError.UNKNOWN)
    val outcome = uploads.upload(voiceCaller, request)
    // The server reports consent as withdrawn.
    if (outcome is UploadOutcome.Failed && outcome.error == UploadError.CONSENT_WITHDRAWN) {
      onServerSaysWithdrawn()
    }
    return outcome
  }

    /** The microphone grant, as the screens read it. */
    private fun computeMic(): MicPermission {
        val granted =
            ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        if (granted) return MicPermission.GRANTED
        val prefs = getSharedPreferences("evo_voice_ui", MODE_PRIVATE)
        val hasRequested = prefs.getBoolean("mic_requested", false)
        val showRationale = shouldShowRequestPermissionRationale(
            Manifest.permission.RECORD_AUDIO,
        )
        return micPermissionFor(granted, hasRequested, showRationale)
    }

    /** Remember that the prompt was asked for, then open the system prompt. */
    internal fun requestMic() {
        // The flag is written before the prompt opens. The rationale check is false both before
        // the first ask and after a permanent denial, and only this flag tells those two cases
        // apart.
        getSharedPreferences("evo_voice_ui", MODE_PRIVATE)
            .edit().putBoolean("mic_requested", true).apply()
        micLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    /**
     * Try the start with [purpose]. A queued consent entry is flushed first;
     * the start does not wait for it. A current consent goes straight to the
     * participants check, anything else opens the terms.
     */
    private fun requestStart(purpose: ConsentPurpose) {
        consentPurpose = purpose
        // The flush is fired and left to run. The stage below is set without waiting for it.
        if (consentOutbox.pending() != null) syncConsent()
        consentStage =
            if (recordingConsent.isCurrent) ConsentStage.PARTICIPANTS else ConsentStage.TERMS
    }

    internal fun onConsentAgreed() {
        // Epoch seconds, as the consent record and the outbox keep them.
        val acceptedAt = now() / 1000
        recordingConsent.record(acceptedAt)
        // With no version, only the local record is kept and nothing is queued for the server.
        recordingConsent.version()?.let { version ->
            consentOutbox.save(version, acceptedAt)
        }
        // Flush what this (or an earlier) agreement queued. The local
        // agreement above is the gate, so a failed sync leaves the entry queued.
        syncConsent()
        // The registrar learns of the consent before registerPush runs.
        pushRegistrar.consentAgreed()
        // If the agreement came after the login, register push now that
        // consent is in place.
        if (signedIn) registerPush()
        consentStage = ConsentStage.PARTICIPANTS
    }

    /**
     * Fire a consent sync off the UI thread, resolving any `reasked` back to
     * gated here.
     */
    private fun syncConsent() {
        // With no profile nothing is sent, and any queued entry stays in the outbox.
        if (tokens.profile() == null) return
        ioWorker.execute {
            val result = consentSync.sync()
            runOnUiThread {
                when {
                    // Unauthorized is checked first, so when both flags are set the user is signed
                    // out rather than re-asked.
                    result.unauthorized -> {
                        // Sign out on the spot.
                        signOutAndClear()
                        signedIn = false
                    }
                    result.reasked -> {
                        // The server asks again: drop the local consent so the
                        // next start opens the terms.
                        consentGiven = false
                    }
                }
            }
        }
    }

    /**
     * The server reports the consent as withdrawn. With nothing queued, clear
     * the local consent; otherwise ship the queued agreement instead.
     */
    internal fun onServerSaysWithdrawn() {
        // Callers may be off the UI thread. A queued entry means the user agreed again after what
        // the server holds, so clearing the local consent then would discard that agreement.
        runOnUiThread {
            if (consentOutbox.pending() == null) {
                recordingConsent.clear()
                consentGiven = false
            } else {
                // Agreed again meanwhile: the queued entry is shipped.
                syncConsent()
            }
        }
    }

    /** Continuing declined: step out of the pre-record dialogs with no effect. */
    internal fun onConsentCancelled() {
        consentStage = ConsentStage.NONE
    }

    /**
     * Participants confirmed: close the dialogs and open what
     * [consentPurpose] names.
     */
    internal fun onParticipantsConfirmed() {
        consentStage = ConsentStage.NONE
        when (consentPurpose) {
            ConsentPurpose.RECORD -> beginRecording()
            ConsentPurpose.RETRY -> retryRecording()
            // The picker only opens once the consent above is reconfirmed.
            ConsentPurpose.FILE ->
                pickLauncher.launch(arrayOf("audio/*", "application/ogg", "video/webm"))
            ConsentPurpose.LIVE -> beginLive()
        }
    }

    /**
     * Render the pre-record dialogs for the current [consentStage]. These
     * dialogs only present it and forward taps.
     */
    @Composable
    private fun ConsentDialogs() {
        when (consentStage) {
            ConsentStage.NONE -> Unit
            ConsentStage.TERMS -> ConsentTermsDialog(
                onAgree = ::onConsentAgreed,
                onCancel = ::onConsentCancelled,
            )
            ConsentStage.PARTICIPANTS -> {
                // Only FILE uses the file wording. RECORD, RETRY and LIVE share the recording
                // wording.
                val forFile = consentPurpose == ConsentPurpose.FILE
                val prompt = copy(
                    if (forFile) "consent_participants_file"
                    else "consent_participants_record",
                )
                val confirmLabel = copy(
                    if (forFile) "consent_participants_yesFile"
                    else "consent_participants_yesRecord",
                )
                ParticipantsDialog(
                    prompt,
                    confirmLabel,
                    ::onParticipantsConfirmed,
                    ::onConsentCancelled,
                )
            }
        }
    }

    private fun beginRecording() {
        // Without the grant, pendingStart keeps the start so it can run once the grant arrives.
        if (mic == MicPermission.GRANTED) startSession() else {
            pendingStart = true
            requestMic()
        }
    }

    private fun startSession() {
        val uploader = Uploader { request -> upload(request) }
        val statusSource = StatusSource { recordingId ->
            val c = caller()
            // With no caller, polling yields an UNKNOWN error instead of a request.
            if (c == null) StatusResult.Err(UploadError.UNKNOWN)
            else RecordingStatusApi(c).fetch(recordingId)
        }
        // The controller is only touched on the session worker; UI state is
        // published back via runOnUiThread.
        val controller = RecordingSessionController(recorder, uploader, statusSource)
        session = controller
        // Show the recording screen, locked to portrait.
        screen = Screen.Recording
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        sessionWorker.execute {
            // Hand the controller the current visibility before it begins.
            controller.visible = visible
            controller.begin(now())
            publishSession(controller)
        }
        scheduleTimer()
    }

    internal fun stopRecording() {
        val controller = session ?: return
        // Stop, publish, then upload, all on the session worker.
        sessionWorker.execute {
            controller.stop(now())
            publishSession(controller)
            uploadRecording(controller)
        }
    }

    /** Upload tail: keep a queued recording, publish, handle expiry. */
    private fun uploadRecording(controller: RecordingSessionController) {
        controller.runUpload(now())
        // The recording is kept before the publish, so a QUEUED state shown on screen already has
        // its recording stored.
        if (controller.state == SessionState.QUEUED) keepRecording(controller)
        publishSession(controller)
        handleExpiry(controller)
    }

    /** Retry the current session on the session worker, then publish. */
    private fun retryRecording() {
        val controller = session ?: return
        sessionWorker.execute {
            controller.retry(now())
            publishSession(controller)
        }
    }

    /**
     * Mirror the controller's state into the UI model; call from the session
     * worker. [SessionUi] is the derived view the screens read.
     */
    private fun publishSession(controller: RecordingSessionController) {
        // A failure text exists only in FAILED and an error key only in ERROR. Every other state
        // publishes both as null.
        val reason = if (controller.state == SessionState.FAILED) {
            UiCopy.failureReason(controller.errorCode)
        } else UiCopy.FailureReason.None
        val ui = SessionUi(
            state = controller.state,
            elapsedSec = controller.elapsedSec(now()),
            errorKey = if (controller.state == SessionState.ERROR) {
                // A missing error falls back to UNKNOWN so the ERROR screen always has a key.
                UiCopy.errorKey(controller.error ?: UploadError.UNKNOWN)
            } else null,
            failureLine = when (reason) {
                is UiCopy.FailureReason.Known -> text(reason.key)
                is UiCopy.FailureReason.Fallback -> text("code_fallback", reason.code)
                UiCopy.FailureReason.None -> null
            },
            recordAgain = controller.canRecordAgain(),
        )

        runOnUiThread { sessionUi = ui }
    }

    /**
     * Handle an expired session: mark the recording for resume, sign out and
     * flip back to signed-out. [resumeAfterLogin] picks the recording up once
     * the user authenticates again.
     */
    private fun handleExpiry(controller: RecordingSessionController) {
        // Every state except SESSION_EXPIRED returns here, so this can follow each upload. The
        // sign-out hops to the UI thread because this runs on the session worker.
        if (controller.state != SessionState.SESSION_EXPIRED) return
        runOnUiThread {
            // The flag is set before signing out, so resumeAfterLogin finds it after the next
            // login.
            pendingResume = true
            signOutAndClear()
            signedIn = false
        }
    }

    private fun restoreSession(prefs: KeyValueStore, secure: KeyValueStore) {
        restoring = true
        ioWorker.execute {
            // Move any tokens kept in the plain prefs into the secure store
            // before any auth read.
            TokenStore.migrateFromPlaintext(prefs, secure)

            // The migration above runs first so that tokens still kept in the plain prefs count
            // for this check.
            var signedIn = login.isSignedIn()
            // A refresh is attempted only when not signed in and a refresh
            // token and a profile are there.
            var refreshAttempted = false
            // Without a profile no refresh runs, refreshAttempted stays false, and no unavailable
            // notice can follow.
            if (!signedIn && tokens.hasRefreshToken()) {
                if (tokens.profile() != null) {
                    refreshAttempted = true
                    login.refresh()
                    signedIn = login.isSignedIn()
                }
            }
            // A failed refresh that kept the refresh token is surfaced as
            // "service unavailable", not the sign-in screen alone.
            val serverUnreachable = restoreFailedBecauseServerUnreachable(
                signedIn = signedIn,
                hadRefreshToken = refreshAttempted,
                refreshTokenKept = tokens.hasRefreshToken(),
            )
            // Whether the account still awaits activation.
            val accountPending = if (signedIn) accountGate.isPending() else false

            runOnUiThread {
                // Notice is only written on the UI thread.
                if (serverUnreachable && !signedIn && notice == Notice.NONE) {
                    notice = Notice.UNAVAILABLE
                }
                // Account pending is set before signed-in flips, so the first signed-in state
                // already carries the gate.
                if (signedIn) {
                    this.accountPending = accountPending
                    this.signedIn = true
                    // Reconfirm the recording consent against the server.
                    syncConsent()
                    // Adopt a live session left over from an earlier process.
                    recoverLiveIfAny()
                }
                restoring = false
                // Restoring is cleared before the push step, which runs only when signed in.
                // Otherwise the held target is dropped.
                if (signedIn) onSignedInForPush()
                else {
                    // Not signed in: drop the held push target.
                    pendingPushTarget = null
                }
            }
        }
    }

    /**
     * Resume a recording that waited for the user to log back in, then upload
     * it. Does nothing when no session exists or no resume is pending.
     */
    private fun resumeAfterLogin() {
        val controller = session ?: return
        if (!pendingResume) return
        // Cleared on the UI thread before queuing, so a second call cannot schedule another
        // resume.
        pendingResume = false
        sessionWorker.execute {
            controller.onLoginSucceeded(now())
            publishSession(controller)
            // The upload runs only if the login moved the session to UPLOADING. It takes the same
            // steps as uploadRecording.
            if (controller.state == SessionState.UPLOADING) {
                controller.runUpload(now())
                if (controller.state == SessionState.QUEUED) keepRecording(controller)
                publishSession(controller)
                handleExpiry(controller)
            }
        }
    }

    private fun scheduleTimer() {
        // Clears every pending callback on this handler so only one tick chain runs; scheduling
        // again never stacks a second timer.
        handler.removeCallbacksAndMessages(null)
        // An invisible activity posts nothing, so the chain stops until this is called again.
        if (!visible) return
        when (screen) {
            // Each tick runs on a worker so its work never blocks the UI.
            Screen.Recording -> {
                val s = session ?: return
                // Each tick is one second after the previous one was handed off, not after its
                // work ends. The single-thread worker runs queued ticks in order.
                handler.postDelayed({
                    sessionWorker.execute {
                        s.tick(now())
                        publishSession(s)
                        handleExpiry(s)
                    }
                    // Runs on the main thread and reads the current screen, session and transcript
                    // again, so a screen change ends or redirects the chain.
                    scheduleTimer()
                }, 1_000L)
            }
            is Screen.Transcript -> {
                val tv = transcript ?: return
                handler.postDelayed({
                    transcriptWorker.execute {
                        tv.tick(now())
                        publishTranscript(tv)
                        checkTranscriptAuth(tv)
                    }
                    scheduleTimer()
                }, 1_000L)
            }
            else -> Unit
        }
    }

    private fun openSettings() {
        screen = Screen.Settings
        askNotificationPermissionForDefaultOn()
        localCleared = null
        consentGiven = recordingConsent.isCurrent
        consentWithdrawn = false
        refreshLocal()
        // Each visit to settings starts from Idle, so the previous install outcome is not shown.
        installState = InstallState.Idle
        checkForUpdate()
    }

    internal fun checkForUpdate() {
        if (!updates.enabled) return
        // Cleared first so a stale result is not shown while the new check runs.
        settingsUpdate = null
        updates.check { result -> settingsUpdate = result }
    }

    /** The check at start that decides the home-screen banner. */
    private fun checkForUpdateAtStart() {
        if (!updates.enabled) return
        updates.checkAtStart { result, ready ->
            homeUpdate = result
            homeDownloaded = ready
            launchAutoInstallIfDue()
        }
    }

    private fun restoreDownloadedUpdate() {
        if (!updates.enabled) return
        updates.findDownloaded { check, ready ->
            homeUpdate = check
            homeDownloaded = ready
            launchAutoInstallIfDue()
        }
    }

    /**
     * Launches the system installer on its own, once per release, while the
     * app is visible and auto-install is on. The banner button is the same
     * installer, for when this did not fire or was turned off.
     */
    private fun launchAutoInstallIfDue() {
        val banner = UpdateBannerPolicy.banner(baseUrl = updates.baseUrl, check = homeUpdate, downloadedVersion = homeDownloaded)
        val fromNotification = installRequestedByNotification
        // The flag is read before the check and cleared only if the install goes ahead, so a
        // refused attempt keeps the notification request.
        if (!UpdateBannerPolicy.shouldLaunchInstall(autoUpdate, banner, visible, autoInstallPrompted, fromNotification)) return
        installRequestedByNotification = false
        // Recorded before launching, so a refresh with the same Ready version is refused.
        autoInstallPrompted = (banner as UpdateBanner.Ready).version
        installFromBanner()
    }

    /**
     * Below API 33 the permission is not a runtime permission, so it is never reported missing.
     */
    private fun notificationPermissionMissing(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED

    /**
     * The notification switch turned on asks the operating system for the
     * permission it needs when it is missing; otherwise the setting is saved.
     */
    internal fun onSystemNotificationChange(on: Boolean) {
        // Turning off, or turning on with the permission already granted, saves at once. Otherwise
        // only the permission request starts and nothing is saved here.
        if (!on || !notificationPermissionMissing()) {
            saveAutoUpdate(autoUpdate.copy(systemNotification = on))
        } else {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Asks for the notification permission when system notifications are on
    // but the app cannot post them.
    private fun askNotificationPermissionForDefaultOn() {
        if (!updates.enabled || !autoUpdate.systemNotification || !notificationPermissionMissing()) return
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun saveAutoUpdate(next: AutoUpdateSettings) {
        // Computed before autoUpdate is replaced. It is true only for the off-to-on change, not
        // when auto-install stays on.
        val switchedOn = next.autoInstall && !autoUpdate.autoInstall
        autoUpdate = next
        autoUpdatePrefs.write(next)
        updates.schedule(next)
        // Turning auto-install on with an update already waiting tries the
        // install right away.
        if (switchedOn) launchAutoInstallIfDue()
    }

    internal fun installFromBanner() {
        // installUpdate reads settingsUpdate, so the home-screen check result is copied there
        // first.
        settingsUpdate = homeUpdate
        installUpdate()
    }

    internal fun installUpdate() {
        if (!updates.enabled || !updates.canInstall) return
        val version = settingsUpdate?.newerVersion ?: return
        // A second tap while downloading does nothing.
        if (installState == InstallState.Downloading) return
        // Set before the asynchronous install call, so a repeat call in between is also refused.
        installState = InstallState.Downloading
        updates.install(version) { state -> installState = state }
    }

    /**
     * After a successful sign-in on a push-enabled build: ask for the notification
     * permission once, register the token, then apply any deep link the push
     * launched the app with.
     */
    private fun onSignedInForPush() {
        askPushPermission()
        registerPush()
        applyPendingPush()
    }

    private fun registerPush() {
        pushRegistrar.registerCurrent { caller() }
    }

    private fun askPushPermission() {
        val ask = PushPermissionPolicy.shouldAsk(
            pushEnabled = pushRegistrar.enabled,
            sdk = Build.VERSION.SDK_INT,
            granted = !notificationPermissionMissing(),
            alreadyAsked = pushPrefs.permissionAsked(),
        )
        if (!ask) return
        // Marked before the prompt opens, so the prompt is not shown again whatever the user
        // answers.
        pushPrefs.markPermissionAsked()
        pushPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Unregisters the token before tokens are cleared, so sign-out stops pushes. */
    private fun unregisterPushForSignOut() {
        if (!pushRegistrar.enabled) return
        // With no profile, no matching target or no stored token, nothing is unregistered and
        // sign-out carries on.
        val apiBase = tokens.profile()?.let { MainWiring.targets.targetFor(it)?.apiBaseUrl } ?: return
        val accessToken = tokens.load()?.accessToken ?: return
        pushRegistrar.unregisterAfterSignOut(apiBase, accessToken)
    }

    private fun handlePushIntent(intent: Intent?) {
        val target = PushIntents.targetOf(intent) ?: return
        intent?.let(PushIntents::consume)
        pendingPushTarget = target
        applyPendingPush()
    }

    private fun applyPendingPush() {
        val target = pendingPushTarget ?: return
        if (!signedIn || restoring) return // retried when sign-in resolves
        // Cleared before navigating, so the same deep link is applied only once.
        pendingPushTarget = null
        // Any open transcript is left before going to the push destination.
        leaveTranscript()
        when (target) {
            PushTarget.Inbox -> openInbox()
            is PushTarget.Transcript -> startTranscript(target.recordingId, null, true)
        }
    }

    private fun newInbox(): NoticeInbox =
        NoticeInbox(LiveNoticeSource(::caller), dismissed = dismissedNotices)

    private fun newRecordings(): RecordingList = RecordingList(LiveNoticeSource(::caller))

    private fun resetNotices() {
        inbox = newInbox()
        badgeText = null
        badgeCount = 0
        inboxUi = null
        recordings = newRecordings()
        recordingsUi = null
        transcriptUi = null
    }

    // Drops local recordings, consent and notice state, unregisters push, then
    // signs out.
    private fun signOutAndClear(): AuthProfile? {
        abandonLive()
        speakerNames.clearAll()
        requirements.clearAll()
        // The player is released before the local recordings it may use are deleted.
        player?.release()
        player = null
        localRecordings.deleteAll()
        recordingConsent.clear()
        consentOutbox.clear()
        dismissedNotices.clear()
        accountPending = false
        pendingUi = AccountPendingUi()
        unregisterPushForSignOut() // needs the auth tokens, so before login.signOut
        return login.signOut()
    }

    private fun emptyInboxUi() = InboxUi(
        state = InboxState.LOADING, unread = emptyList(), read = emptyList(),
        bannerKey = null, bannerCount = 0, partial = false, showMarkAll = false,
        markAllRunning = false, nowMillis = now(), zoneId = ZoneId.systemDefault(),
    )

    private fun publishBadge() {
        // Read on the calling thread and then assigned on the UI thread. A null lastKnown shows as
        // a count of 0.
        val text = inbox.badge.text()
        val count = inbox.badge.lastKnown ?: 0
        runOnUiThread {
            badgeText = text
            badgeCount = count
        }
    }

    private fun publishInbox() {
        // One inbox reference is used for the whole snapshot. A resetNotices call during the build
        // cannot mix fields from two inboxes.
        val ib = inbox
        val ui = InboxUi(
            state = ib.state,
            unread = ib.unreadItems,
            read = ib.readItems,
            bannerKey = NoticeCopy.bannerKey(ib.banner),
            bannerCount = ib.markedCount,
            partial = ib.partial,
            showMarkAll = ib.showMarkAll,
            markAllRunning = ib.markAllRunning,
            nowMillis = now(),
            zoneId = ZoneId.systemDefault(),
        )
        publishBadge()
        runOnUiThread { inboxUi = ui }
    }

    /** Signs out and goes home when the inbox reported an expired session. */
    private fun checkNoticeAuth() { if (inbox.unauthorized) runOnUiThread { signOutAndClear(); signedIn = false; leaveTranscript(); resetNotices(); screen = Screen.Home } }

    private fun checkTranscriptAuth(tv: TranscriptView) { if (tv.unauthorized) runOnUiThread { signOutAndClear(); signedIn = false; leaveTranscript(); resetNotices(); screen = Screen.Home } }

    private fun refreshBadge() {
        // No badge work is queued while signed out.
        if (!signedIn) return
        noticeWorker.execute {
            inbox.confirmBadge()
            publishBadge()
        }
    }

    /**
     * Leaving the transcript comes before the screen switch and the reload.
     */
    private fun openRecordings() {
        leaveTranscript()
        screen = Screen.Recordings
        reloadRecordings()
    }

    internal fun reloadRecordings() { noticeWorker.execute { loadRecordingsNow() } }

    internal fun loadRecordingsNow() {
        recordings.load()
        val ui = RecordingsUi(recordings.state, recordings.items, recordings.stale, recordings.partial,
            ZoneId.systemDefault(), localRecordings.ids())
        runOnUiThread { recordingsUi = ui }
        // The list is published even when the session expired, then sign-out follows.
        if (recordings.unauthorized) {
            runOnUiThread { signOutAndClear(); signedIn = false; leaveTranscript(); resetNotices(); screen = Screen.Home }
        }
    }

    /** Deletes a recording on the server, one removal at a time. */
    internal fun serverRemove(recordingId: String) {
        val current = recordingsUi ?: return
        if (current.removingId != null) return                       // one at a time
        // The row is marked as removing before the worker starts, so a second tap is refused at
        // once by the check above.
        recordingsUi = current.copy(removingId = recordingId, removeNotice = null)
        noticeWorker.execute {
            val result = recordings.delete(recordingId)
            // Once the server copy is gone, drop the local file too.
            if (result == DeleteOutcome.REMOVED) localRecordings.delete(recordingId)
            val message = when (result) {
                DeleteOutcome.REMOVED -> "recordings_serverRemove_done"
                DeleteOutcome.OFFLINE -> "recordings_serverRemove_offline"
                DeleteOutcome.FAILED -> "recordings_serverRemove_failed"
                // An expired session shows no message; the sign-out below handles it.
                DeleteOutcome.UNAUTHORIZED -> null
            }
            // The list is rebuilt from the repository instead of copying the current state, so
            // removingId is cleared and the local ids are read again after any local delete.
            val ui = RecordingsUi(recordings.state, recordings.items, recordings.stale, recordings.partial,
                ZoneId.systemDefault(), localRecordings.ids(), removingId = null, removeNotice = message)
            // The refreshed list is published before signing out, all on the UI thread.
            runOnUiThread { recordingsUi = ui; if (recordings.unauthorized) { signOutAndClear(); signedIn = false; leaveTranscript(); resetNotices(); screen = Screen.Home } }
        }
    }

    /** Opens a recording row the same way a notice is opened. */
    internal fun openRecording(recordingId: String) {
        val item = recordings.items.firstOrNull { it.recordingId == recordingId } ?: return
        when (val target = recordings.targetOf(recordingId)) {
            is OpenTarget.Failed -> screen = Screen.FailedNotice(target.fileName, target.errorCode, fromList = true)
            is OpenTarget.Transcript -> startTranscript(recordingId, item.fileName, fromNotice = false, fromList = true)
            is OpenTarget.Unknown -> startTranscript(recordingId, item.fileName, fromNotice = false, fromList = true)
            // A null target means the row is no longer known; the tap does nothing.
            null -> {}
        }
    }

    /** Plays the on-device copy; does nothing when there is none. */
    internal fun openPlayer(recordingId: String) {
        val file = localRecordings.fileFor(recordingId) ?: return
        // The id stands in as the title when the row is not in the loaded list.
        val name = recordings.items.firstOrNull { it.recordingId == recordingId }?.fileName ?: recordingId
        // Any previous player is released before it is replaced, so only one is held.
        leavePlayer()
        player = RecordingPlayer(file)
        screen = Screen.Player(recordingId, name)
    }

    private fun leavePlayer() { player?.release(); player = null }

    /** Removes one on-device copy; the server row is untouched. */
    private fun removeLocalCopy(recordingId: String) {
        // Reopening the list reloads it, so the row no longer shows a local copy.
        leavePlayer(); localRecordings.delete(recordingId); openRecordings()
    }

    internal fun clearLocalCopies() {
        // The counts are refreshed before localCleared is set.
        val removed = localRecordings.deleteAll(); refreshLocal(); localCleared = removed
    }

    /** Picks the privacy page for the signed-in profile. */
    private fun privacyUrl(): String? = PrivacyLink.pick(
        tokens.profile(),
        personal = "https://docs-dev.example/privacy/", org = "https://org-docs-dev.example/privacy/")

    /** Reads the bundled licence list off the UI thread; a missing or unreadable
     *  file shows an empty list. */
    internal fun openLicenses() {
        // An earlier list is cleared so it is not shown while the file is read.
        licenseList = null
        screen = Screen.Licenses
        ioWorker.execute {
            val read = LicenseLoader.load(resources, packageName)
            // A null read shows as an empty list.
            runOnUiThread { licenseList = read.orEmpty() }
        }
    }

    /** Opens the feedback screen when a feedback service is configured. */
    internal fun openFeedback() {
        // Without a base URL the feedback screen never opens.
        if (FeedbackConfig.baseUrl == null) return
        feedbackUi = FeedbackUi()
        screen = Screen.Feedback
    }

    /** Sends the draft off the UI thread; the text is cleared only once the
     *  feedback is sent. */
    internal fun sendFeedback() {
        val ui = feedbackUi
        val base = FeedbackConfig.baseUrl ?: return
        // The sending flag stops a second send while one is in flight.
        if (ui.sending || !ui.draft.canSend) return
        // Clearing resultKey hides the outcome of an earlier send while this one runs.
        feedbackUi = ui.copy(sending = true, resultKey = null)
        ioWorker.execute {
            val diagnostics = Diagnostics(
                appVersion = "0.0.1-dev.513",
                os = "Android ${Build.VERSION.RELEASE}")
            // Without a profile, no request is made.
            val result = if (tokens.profile() == null) FeedbackResult.Unavailable
            else FeedbackApi(
                VoiceCaller(
                    MainWiring.voiceHttp(), base,
                    ::currentToken, ::refreshSession)).send(ui.draft, diagnostics)
            runOnUiThread {
                val sent = result == FeedbackResult.Sent
                // This reads the live draft, not the one that was sent, so edits made while
                // sending are kept unless the send succeeds. On success only the text is cleared.
                val draft = feedbackUi.draft
                feedbackUi = feedbackUi.copy(
                    draft = if (sent) draft.copy(text = "") else draft,
                    sending = false,
                    resultKey = FeedbackCopy.resultKey(result))
            }
        }
    }

    /** Withdraws recording consent locally, queues the withdrawal for the server,
     *  unregisters push and abandons uploads still in flight. */
    internal fun withdrawConsent() {
        // The stored version is read before clear() wipes it. With none stored, the current one is used.
        val version = recordingConsent.version() ?: RecordingConsent.CURRENT_VERSION
        recordingConsent.clear()
        // Earlier queued entries are dropped before the withdrawal is queued.
        consentOutbox.clear()
        // The timestamp is now() divided by 1000 and truncated, so 1700000000123 gives 1700000000.
        consentOutbox.saveWithdrawal(version, now() / 1000)
        pushRegistrar.unregisterCurrent { caller() }
        uploads.abandon()
        consentGiven = false
        consentWithdrawn = true
        syncConsent()
    }

    private fun refreshLocal() {
        localCount = localRecordings.count(); localBytes = localRecordings.totalBytes()
    }

    /** Keeps the just-finished recording under its id, then deletes the
     *  recorder's finished file. */
    private fun keepRecording(s: RecordingSessionController) {
        val id = s.recordingId
        // Without a session id the file is not kept, but it is still deleted below.
        if (id != null) localRecordings.keep(recorder.finishedFile(), id)
        recorder.deleteFinished()
    }

    internal fun openInbox() {
        leaveTranscript()
        screen = Screen.Inbox
        reloadInbox()
    }

    internal fun reloadInbox() {
        noticeWorker.execute { loadInboxNow() }
    }

    internal fun loadInboxNow() {
        inbox.load()
        log {
            stage(LogStage.NOTICES_LOAD)
            // Only the count band is logged, not the exact number of items.
            itemCountBand(CountBand.of(inbox.items.size))
            when (inbox.state) {
                // An empty inbox counts as success.
                InboxState.SUCCESS, InboxState.EMPTY -> outcome(LogCode.OK)
                InboxState.OFFLINE -> errorCode(LogCode.OFFLINE)
                else -> errorCode(LogCode.UNKNOWN)
            }
        }
        publishInbox()
        // The inbox is published first, then an expired session signs out.
        checkNoticeAuth()
    }

    internal fun openNotice(recordingId: String) {
        val current = inboxUi ?: return
        // Only notices in the cached unread or read lists can be opened.
        val item = (current.unread + current.read).firstOrNull { it.recordingId == recordingId } ?: return
        // Marks the notice read in the background so navigation does not wait on it.
        noticeWorker.execute {
            inbox.open(recordingId)
            publishInbox()
            checkNoticeAuth()
        }

        // Navigate immediately from cached data — do NOT wait on the read-state write.
        when (val target = NoticeInbox.targetOf(item)) {
            is OpenTarget.Failed -> screen =
                Screen.FailedNotice(target.fileName, target.errorCode)
            is OpenTarget.Transcript -> startTranscript(
                recordingId, item.fileName, fromNotice = true)
            is OpenTarget.Unknown -> startTranscript(
                recordingId, item.fileName, fromNotice = true)
        }
    }

    /**
     * Notice actions share one worker, so a dismiss and a bulk action never overlap and apply in
     * the order they were asked.
     */
    internal fun dismissNotice(recordingId: String) {
        noticeWorker.execute {
            inbox.dismiss(recordingId)
            publishInbox()
            // A dismiss the server turned down as unauthorized returns to Home too.
            checkNoticeAuth()
        }
    }

    internal fun dismissAllNotices() {
        // Mark the bulk action as in flight before the server update runs on the worker.
        inboxUi = inboxUi?.copy(markAllRunning = true, bannerKey = null)
        noticeWorker.execute {
            inbox.dismissAll()
            publishInbox()
            checkNoticeAuth()
        }
    }

    internal fun markAllNotices() {
        inboxUi = inboxUi?.copy(markAllRunning = true, bannerKey = null)
        noticeWorker.execute {
            inbox.markAll()
            publishInbox()
            checkNoticeAuth()
        }
    }

    /** Open the transcript view for a recording, from the notice inbox (`fromNotice`) or the
     * recordings list (`fromList`). */
    private fun startTranscript(
        recordingId: String,
        fileName: String?,
        fromNotice: Boolean = false,
        fromList: Boolean = false,
    ) {
        val source = LiveNoticeSource(::caller)
        val view = TranscriptView(source, recordingId)
        // Assigned before the worker runs, so the identity check in publishTranscript accepts this
        // view's first publish.
        transcript = view
        // State left from a previous view, including an open rename, is dropped before the new one
        // shows.
        transcriptUi = null
        renameSpeaker = null
        renameFailed = false
        screen = Screen.Transcript(recordingId, fileName, fromNotice = fromNotice,
            fromList = fromList)
        transcriptWorker.execute {
            // Visibility is set before start, so the first poll already knows whether the screen
            // is shown.
            view.setVisible(visible, now())
            view.start(now())
            publishTranscript(view)
            checkTranscriptAuth(view)
        }
        // The timer is re-armed on the caller's thread without waiting for the first poll.
        scheduleTimer()
    }

    /** Leave the transcript view: stop the player, close requirements, drop the view and any
     * open rename. */
    private fun leaveTranscript() {
        leavePlayer()
        requirements.close()
        // With the field cleared, publishes still queued for this view fail the identity check and
        // are dropped.
        transcript = null
        transcriptUi = null
        renameSpeaker = null
        renameFailed = false
    }

    /** Open audio requirements over the transcript on screen. */
    private fun openRequirements(from: Screen.Transcript) {
        requirements.open(from.recordingId)
        // The transcript is kept as the screen to return to.
        screen = Screen.Requirements(from)
    }

    /** Open audio requirements over the recordings list; the list is kept as the screen to
     * return to. */
    internal fun openRequirementsFromList(recordingId: String) {
        requirements.open(recordingId)
        screen = Screen.Requirements(Screen.Recordings)
    }

    /** Play the phone's own recording from `startSec` (seconds into the recording; the
     * player counts milliseconds). Nothing when the phone does not hold the file. */
    internal fun playRequirementAt(recordingId: String, startSec: Double) {
        // Nothing opens when the file is absent, so the player is never started for a recording
        // the phone lacks.
        if (localRecordings.fileFor(recordingId) == null) return
        openPlayer(recordingId)
        // Seconds to milliseconds, truncated toward zero. For example, 12.5 s seeks to 12500 ms
        // and 1.0009 s to 1000 ms.
        player?.seekTo((startSec * 1000).toInt())
    }

    /** Back to Home after an unauthorized answer: sign out, leave the transcript, reset
     * notices. */
    internal fun requirementsUnauthorized() {
        signOutAndClear()
        // signedIn is lowered after signOutAndClear, so the connection watches stop wanting
        // signed-in work.
        signedIn = false
        leaveTranscript()
        resetNotices()
        screen = Screen.Home
    }

    /** Force an immediate transcript poll and re-arm the timer. */
    internal fun refreshTranscript() {
        val view = transcript ?: return
        transcriptWorker.execute {
            view.refresh(now())
            publishTranscript(view)
            checkTranscriptAuth(view)
        }
        scheduleTimer()
    }

    /** Publish the view's state to the UI, with speaker names resolved for its segments. */
    private fun publishTranscript(view: TranscriptView) {
        val transcript = view.transcript
        // Before a transcript arrives there are no segments, so no names are looked up.
        val names = if (transcript == null) emptyMap()
        else speakerNames.forRecording(
            view.recordingId,
            transcript.segments.mapNotNull { it.speaker },
        )
        val ui = TranscriptUi(
            state = view.state,
            fileName = null,
            transcript = transcript,
            names = names,
            inlineError = view.inlineError,
            stage = view.stage(now()),
        )
        // Guard the identity: a slow tail must not repaint a transcript the user already left.
        runOnUiThread { if (this.transcript === view) transcriptUi = ui }
    }

    /** Save a typed speaker name; a rejected name flips the rename field into its failed
     * state. */
    private fun saveSpeakerName(speaker: String, rawName: String) {
        val view = transcript ?: return
        transcriptWorker.execute {
            val stored = speakerNames.set(view.recordingId, speaker, rawName)
            publishTranscript(view)
            // Posted after the publish inside publishTranscript from the same worker, so the
            // rename flags change after that repaint is queued.
            runOnUiThread {
                if (stored) {
                    renameSpeaker = null
                    renameFailed = false
                } else {
                    renameFailed = true
                }
            }
        }
    }

    /** Puts the shown transcript on the clipboard, one segment a line: time, speaker, text. */
    private fun copyTranscriptText() {
        val ui = transcriptUi ?: return
        val segments = ui.transcript?.segments ?: return
        val text = segments.joinToString("\n") { s ->
            listOfNotNull(NoticeFormat.segmentTime(s.start), s.speaker?.let { ui.names[it] ?: it }, s.text).joinToString(" ")
        }
        getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(ui.fileName, text))
    }

    /** The summary line for a file: its name plus its size. */
    private fun fileLine(source: ContentSource): String =
        fileSummaryLine(source.displayName, source.size)

    /** Open the picked file on the worker, then show its upload form from Main. */
    private fun openPickedFile(uri: Uri) {
        ioWorker.execute {
            // An unopenable pick leaves the form and screen untouched.
            val source = ContentSource.open(contentResolver, uri) ?: return@execute
            runOnUiThread {
                form = FileUploadForm(
                    uploader = { speakerCount ->
                        upload(
                            UploadRequest(
                                sourceKey = source.sourceKey,
                                fileName = source.displayName,
                                source = source,
                                speakerCount = speakerCount,
                            ),
                        )
                    },
                )
                publishForm()
                screen = Screen.FileConfirm(source)
            }
        }
    }

    /** Publish form state to the UI. */
    private fun publishForm() {
        val form = form ?: return
        formUi = FormUi(
            state = form.state,
            toggleOn = form.toggleOn,
            text = form.text,
            bannerKey = form.bannerKey,
            fieldError = form.fieldError,
            uploadEnabled = form.uploadEnabled,
            showChooseAnother = form.showChooseAnother,
            inputsEnabled = form.inputsEnabled,
        )
    }

    /** Claim the form, publish its state, then upload on the io worker. */
    private fun submitFile(source: ContentSource) {
        val form = this.form ?: return
        // beginSubmit gives null when the form will not submit. Its state is still published so
        // the UI reflects the refusal.
        val speakerCount = form.beginSubmit() ?: run { publishForm(); return }
        publishForm()
        // The local form is passed in, so this outcome reaches the form that was submitted even if
        // a newer pick replaces this.form.
        ioWorker.execute { uploadFile(form, source, speakerCount) }
    }

    /** One upload's worker body, shared by the submit path and the connection resume. */
    private fun uploadFile(form: FileUploadForm, source: ContentSource, speakerCount: SpeakerCountInput) {
        val outcome = upload(
            UploadRequest(
                sourceKey = source.sourceKey,
                fileName = source.displayName,
                source = source,
                speakerCount = speakerCount,
            ),
        )
        // A connection loss is neither logged nor finished. The upload is logged once, when it
        // finally completes or fails for another reason.
        if (outcome is UploadOutcome.Failed && isConnectionLoss(outcome.error)) {
            // Hold for the connection to return; no finishSubmit, so the form stays in its
            // submitting state.
            pendingFile = { uploadFile(form, source, speakerCount) }
            return
        }
        // Cleared on any outcome that is not a connection loss, which stops the fileUpload watch
        // from wanting another attempt.
        pendingFile = null
        log {
            stage(LogStage.UPLOAD_COMPLETE)
            sizeBand(SizeBand.of(source.size))
            when (outcome) {
                is UploadOutcome.Queued -> this.outcome(LogCode.OK)
                is UploadOutcome.Failed -> errorCode(LogCode.of(outcome.error))
            }
        }
        runOnUiThread {
            form.finishSubmit(outcome)
            publishForm()
            // On success, show the accepted screen, with the speaker count when one was given.
            if (outcome is UploadOutcome.Queued) screen = Screen.Accepted(
                fileLine = fileLine(source),
                speakerCount = (speakerCount as? SpeakerCountInput.Value)?.count,
                recordingId = outcome.recordingId,
            )
            // An unauthorized upload signs the user out after the form has shown the failure.
            if (outcome is UploadOutcome.Failed && outcome.error == UploadError.UNAUTHORIZED) {
                signOutAndClear()
                signedIn = false
            }
        }
    }

    /** Build the connection runtime and register what to redo when the connection returns:
     * watches for work that was lost with it, triggers for work redone on every return. */
    private fun setupConnection() {
        val signals = MainWiring.network(applicationContext)
        connection = ConnectionRuntime(signals, onLabel = { label ->
            runOnUiThread { connectionLabel = label }
        })
        val watches = connection.coordinator
        watches.beginConnecting()
        // The inbox, only while it is on screen.
        watches.watch(
            id = "inbox",
            wanted = {
                signedIn && screen == Screen.Inbox && inbox.connectionLost
            },
            trigger = { onWorker(noticeWorker, ::loadInboxNow) },
        )
        // The recordings list the same way.
        watches.watch(
            id = "recordings",
            wanted = {
                signedIn && screen == Screen.Recordings && recordings.connectionLost
            },
            trigger = { onWorker(noticeWorker, ::loadRecordingsNow) },
        )
        watches.watch(
            id = "transcript",
            wanted = { transcript?.connectionLost == true },
            trigger = {
                val view = transcript ?: return@watch
                onWorker(transcriptWorker) {
                    view.refresh(now())
                    publishTranscript(view)
                    checkTranscriptAuth(view)
                }
            },
        )
        watches.watch(
            id = "requirements",
            wanted = { signedIn && requirements.connectionLost() },
            trigger = { requirements.reconnect() },
        )
        // A recording upload held by the drop: re-attempt, awaited on the session worker.
        watches.watch(
            id = "recordingUpload",
            wanted = { session?.awaitingConnection == true },
            trigger = {
                val s = session ?: return@watch
                onWorker(sessionWorker) { uploadRecording(s) }
            },
        )
        // A file upload held by the drop: re-attempt, awaited on the io worker.
        watches.watch(
            id = "fileUpload",
            wanted = { pendingFile != null },
            trigger = { onWorker(ioWorker) { pendingFile?.invoke() } },
        )
        // Restore a stored session that could not be restored while offline.
        watches.watch(
            id = "sessionRestore",
            wanted = {
                !signedIn && !restoring && notice == Notice.UNAVAILABLE &&
                    tokens.hasRefreshToken() && tokens.profile() != null
            },
            trigger = { onWorker(ioWorker, ::retrySessionRestore) },
        )
        // Live transcription's own stream reconnects on every return of the connection.
        watches.onTrigger {
            // Posted without waiting, unlike the watch triggers, which block until their worker
            // finishes.
            liveController?.let { liveWorker.execute { it.reconnectNow() } }
        }
        // Send consent still held in the outbox.
        watches.onTrigger {
            if (signedIn && consentOutbox.pending() != null) syncConsent()
        }
        // Started only after every watch and trigger above is registered.
        connection.start()
    }

    /** Run `block` on `worker` and wait for it; a rejected post or a failing block is
     * swallowed. */
    private fun onWorker(worker: ExecutorService, block: () -> Unit) {
        try {
            // get() blocks the calling trigger until the block has finished on that worker, so the
            // connection's trigger returns only after its work is done. A throw inside the block
            // arrives here wrapped in ExecutionException.
            worker.submit(Runnable { block() }).get()
        } catch (ignored: RejectedExecutionException) {
            // The worker no longer takes work.
        } catch (ignored: ExecutionException) {
            // The block's own failure is not passed on.
        }
    }

    // 保存済みsessionの復元を再試行する。必要ならtokenを更新してから確かめる。
    fun retrySessionRestore() {
        val signed = if (login.isSignedIn()) {
            true
        } else {
            val refreshed = login.refresh()
            // The coordinator is told only when the refresh succeeded.
            if (refreshed) connection.coordinator.tokenRefreshed()
            refreshed && login.isSignedIn()
        }
        if (!signed) return
        val pending = accountGate.isPending()
        runOnUiThread {
            // A callback sign-in may already have finished while the refresh ran, so the sign-in
            // steps are not repeated.
            if (signedIn) return@runOnUiThread
            accountPending = pending
            signedIn = true
            notice = Notice.NONE
            syncConsent()
            recoverLiveIfAny()
            onSignedInForPush()
        }
    }

    // 名前で文字列resourceを引く。無ければ空文字。
    private fun text(key: String, vararg args: Any): String {
        // getIdentifier returns 0 when no string has this name.
        val id = resources.getIdentifier(key, "string", packageName)
        return if (id == 0) "" else getString(id, *args)
    }

    fun signOut() {
        // The profile is read while signing out. With no profile, there is no logout URL to open.
        val endingProfile = signOutAndClear()
        signedIn = false
        notice = Notice.NONE
        leaveTranscript()
        resetNotices()
        screen = Screen.Home
        if (endingProfile == null) return
        // logout URLはworkerで解決し、取得できればUIスレッドでbrowserを開く。
        sessionWorker.execute {
            val url = login.logoutUrl(endingProfile) ?: return@execute
            runOnUiThread { openBrowser(url) }
        }
    }

    private fun startLogin(profile: AuthProfile) {
        lastLoginProfile = profile
        busy = true
        notice = Notice.NONE
        sessionWorker.execute {
            val result = login.begin(profile)
            runOnUiThread {
                busy = false
                when (result) {
                    is BeginResult.Ready -> openBrowser(result.authorizeUrl)
                    is BeginResult.Failed -> notice = when (result.reason) {
                        BeginFailure.INVALID_CONFIGURATION -> Notice.CONFIG
                        BeginFailure.UNAVAILABLE -> Notice.UNAVAILABLE
                        else -> Notice.BEGIN_FAILED
                    }
                }
            }
        }
    }

    private fun handleCallback(intent: Intent?) {
        if (intent == null) return
        val data = intent.data ?: return
        if (data.scheme != RedirectSpec.SCHEME) return
        // The return from the IdP's sign-out page is no sign-in callback.
        if (data.path == RedirectSpec.LOGOUT_PATH) return
        val raw = data.toString()
        // 同じcallbackを二度処理しないよう消費する。
        intent.data = null
        busy = true
        sessionWorker.execute {
            val result = login.complete(raw)
            // The pending state is only read on success, and on the worker, so the UI thread does
            // not block on it.
            val pending = result is CallbackResult.Success && accountGate.isPending()
            runOnUiThread {
                busy = false
                when (result) {
                    is CallbackResult.Success -> {
                        accountPending = pending
                        signedIn = true
                        loginInfoOpen = loginInfoOpenAfterSignIn(loginInfoOpen, signedIn)
                        notice = Notice.NONE
                        syncConsent()
                        resumeAfterLogin()
                        onSignedInForPush()
                    }
                    is CallbackResult.Failure -> notice = when (result.reason) {
                        CallbackFailure.PROVIDER_ERROR -> Notice.CANCELLED
                        CallbackFailure.UNAVAILABLE -> Notice.UNAVAILABLE
                        else -> Notice.CALLBACK_FAILED
                    }
                }
            }
        }
    }

    // openActivityが開けなければnoticeで知らせる。
    private fun openBrowser(url: String) {
        if (!tryOpenBrowser(url) { intent -> startActivity(intent) }) notice = Notice.BROWSER_UNAVAILABLE
    }

    private fun log(block: LogEvent.Builder.() -> Unit) {
        val event = LogEvent.build {
            appBuild(AppBuild.fromVersionName("0.0.1-dev.513"))
            block()
        }
        SafeLog.emit(event)
    }

    private fun liveApi(): LiveApi? {
        val profile = tokens.profile() ?: return null
        val base = MainWiring.targets.targetFor(profile)?.apiBaseUrl ?: return null
        return LiveApi(
            MainWiring.voiceHttp(),
            base,
            ::currentToken,
            ::refreshSession,
        )
    }

    private fun liveFiles() = SegmentFiles(File(filesDir, LIVE_SEGMENT_DIR))

    private fun newLiveController(): LiveSessionController? {
        val api = liveApi() ?: return null
        return LiveSessionController(
            api,
            LiveSegmentRecorder(liveFiles()),
            liveResume,
            { recordingConsent.version() },
            ::onServerSaysWithdrawn,
        )
    }

    // マイク許可が無ければ、許可を求めてから開始する。
    private fun beginLive() {
        if (mic == MicPermission.GRANTED) startLive() else {
            // Both flags are set so the start can go on once the mic request is answered.
            pendingStart = true
            pendingLive = true
            requestMic()
        }
    }

    private fun startLive() {
        // A second start while a controller exists is ignored.
        if (liveController != null) return
        // With no profile or no API base URL for it, no controller is made and nothing changes on
        // screen.
        val fresh = newLiveController() ?: return
        liveController = fresh
        liveUi = fresh.ui()
        screen = Screen.Live
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        syncLiveService(LivePhase.STARTING)
        liveWorker.execute {
            fresh.start()
            publishLive(fresh)
        }
        startLiveTicker(fresh)
    }

    // 保存されたcheckpointがあれば、sign-in後にLiveを復元する。
    private fun recoverLiveIfAny() {
        if (!signedIn || liveController != null) return
        val checkpoint = liveResume.load() ?: return
        val fresh = newLiveController() ?: return
        liveController = fresh
        liveRecovering = true
        liveUi = fresh.ui()
        screen = Screen.Live
        liveWorker.execute {
            fresh.recover(checkpoint)
            publishLive(fresh)
        }
        startLiveTicker(fresh)
    }

    // 1秒ごとにcontrollerを進め、状態をUIへ渡す。
    private fun startLiveTicker(controller: LiveSessionController) {
        // Cancelling with false lets a tick that is already running finish.
        liveTicker?.cancel(false)
        // liveWorker has one thread, so ticks, start, recover and actions run one at a time in
        // submit order. The first tick comes one delay after start or recover has been queued.
        liveTicker = liveWorker.scheduleWithFixedDelay(
            {
                // A task passed to scheduleWithFixedDelay that throws stops all later runs, so the
                // exception is caught to keep the ticker alive.
                try {
                    controller.tick()
                    publishLive(controller)
                } catch (e: RuntimeException) {
                }
            },
            LIVE_TICK_SECONDS,
            LIVE_TICK_SECONDS,
            TimeUnit.SECONDS,
        )
    }

    private fun liveAct(action: LiveSessionController.() -> Unit) {
        val controller = liveController ?: return
        liveWorker.execute {
            controller.action()
            publishLive(controller)
        }
    }

    private fun publishLive(controller: LiveSessionController) {
        val ui = controller.ui()
        runOnUiThread {
            // Only the current controller may publish; a late snapshot from a controller that was
            // replaced, left or abandoned is dropped here, including one from a tick that was
            // already running when the ticker was cancelled.
            if (liveController !== controller) return@runOnUiThread
            // IDLE while still recovering means the checkpoint gave nothing to resume. Once any
            // other phase has been seen, the flag is cleared, so a later IDLE stays on the Live
            // screen.
            if (ui.phase == LivePhase.IDLE && liveRecovering) {
                // 復元で再開するものが無ければHomeへ戻る。
                leaveLive()
                return@runOnUiThread
            }
            if (ui.phase != LivePhase.IDLE) liveRecovering = false
            liveUi = ui
            syncLiveService(ui.phase)
            // An UNAVAILABLE start failure turns Live off through the gate until it is enabled
            // again.
            if (ui.phase == LivePhase.START_FAILED && ui.notice == LiveNotice.UNAVAILABLE) {
                liveGate.markUnavailable()
                liveAvailable = false
            }
        }
    }

    // 録音中の段階だけ前面serviceを動かす。マイク許可が無ければ起動しない。
    private fun syncLiveService(phase: LivePhase) {
        val foreground = phase == LivePhase.STARTING || phase == LivePhase.RECORDING
            || phase == LivePhase.FINISHING || phase == LivePhase.RECOVERING
        // The service is started or stopped only when the wanted state changes.
        if (foreground == liveServiceOn) return
        // liveServiceOn stays false when the mic is not granted, so a later call with a recording
        // phase tries to start the service again.
        if (foreground && computeMic() != MicPermission.GRANTED) return
        liveServiceOn = foreground
        val context = applicationContext
        if (foreground) LiveRecordingService.start(context) else LiveRecordingService.stop(context)
    }

    private fun enterHomeForLive() {
        liveGate.onHomeEntered()
        liveAvailable = liveGate.available
    }

    // controllerを破棄しHomeへ戻す。
    fun leaveLive() {
        liveTicker?.cancel(false)
        liveTicker = null
        liveController = null
        liveRecovering = false
        liveUi = null
        syncLiveService(LivePhase.IDLE)
        goHome()
    }

    // controllerを捨てる。controllerが無ければcheckpointとsegmentを直接消す。
    private fun abandonLive() {
        // The controller is taken before the fields are cleared so its own abandon can still run.
        // It runs on liveWorker, after any work already queued there.
        val controller = liveController
        liveTicker?.cancel(false)
        liveTicker = null
        liveController = null
        liveRecovering = false
        liveUi = null
        syncLiveService(LivePhase.IDLE)
        if (screen == Screen.Live) screen = Screen.Home
        if (controller != null) {
            liveWorker.execute { controller.abandon() }
        } else {
            // With no controller, the saved checkpoint and segment files are removed here so they
            // are not recovered on the next sign-in.
            liveResume.clear()
            liveFiles().cleanup()
        }
    }
}

internal const val LIVE_SEGMENT_DIR = "live-segments"

internal const val LIVE_TICK_SECONDS = 1L
