package com.dalvitro.evovoice

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalvitro.evovoice.auth.AccountPendingGate
import com.dalvitro.evovoice.auth.AuthProfile
import com.dalvitro.evovoice.auth.LoginController
import com.dalvitro.evovoice.auth.TokenStore
import com.dalvitro.evovoice.connection.ConnectionLabel
import com.dalvitro.evovoice.connection.ConnectionRuntime
import com.dalvitro.evovoice.consent.ConsentOutbox
import com.dalvitro.evovoice.consent.ConsentPurpose
import com.dalvitro.evovoice.consent.ConsentStage
import com.dalvitro.evovoice.consent.ConsentSync
import com.dalvitro.evovoice.consent.RecordingConsent
import com.dalvitro.evovoice.device.AudioRecorder
import com.dalvitro.evovoice.device.LocalRecordings
import com.dalvitro.evovoice.device.RecordingPlayer
import com.dalvitro.evovoice.licenses.LicenseEntry
import com.dalvitro.evovoice.live.LiveAvailability
import com.dalvitro.evovoice.live.LiveResume
import com.dalvitro.evovoice.live.LiveSessionController
import com.dalvitro.evovoice.live.LiveUi
import com.dalvitro.evovoice.notice.DismissedNotices
import com.dalvitro.evovoice.notice.NoticeInbox
import com.dalvitro.evovoice.notice.RecordingList
import com.dalvitro.evovoice.notice.SpeakerNames
import com.dalvitro.evovoice.notice.TranscriptView
import com.dalvitro.evovoice.push.PushPrefs
import com.dalvitro.evovoice.push.PushRegistrar
import com.dalvitro.evovoice.push.PushTarget
import com.dalvitro.evovoice.requirements.RequirementsController
import com.dalvitro.evovoice.session.FileUploadForm
import com.dalvitro.evovoice.session.MicPermission
import com.dalvitro.evovoice.session.RecordingSessionController
import com.dalvitro.evovoice.ui.AccountPendingUi
import com.dalvitro.evovoice.ui.FeedbackUi
import com.dalvitro.evovoice.ui.FormUi
import com.dalvitro.evovoice.ui.InboxUi
import com.dalvitro.evovoice.ui.RecordingsUi
import com.dalvitro.evovoice.ui.SessionUi
import com.dalvitro.evovoice.ui.TranscriptUi
import com.dalvitro.evovoice.update.AutoUpdatePrefs
import com.dalvitro.evovoice.update.AutoUpdateSettings
import com.dalvitro.evovoice.update.InstallState
import com.dalvitro.evovoice.update.UpdateCheck
import com.dalvitro.evovoice.update.UpdateFeature
import com.dalvitro.evovoice.upload.AbandonableUploads
import com.dalvitro.evovoice.upload.UploadResumeStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture

/**
 * Activity result launchers are property initializers because registerForActivityResult must run
 * before the activity reaches STARTED, and initializers run during construction.
 */
class MainActivity : ComponentActivity() {
  private lateinit var resumeStore: UploadResumeStore
  private lateinit var autoUpdatePrefs: AutoUpdatePrefs
  /**
   * Each single-thread executor runs its own tasks one at a time in submission order, so work on
   * one worker never overlaps itself, while separate workers can run at the same time.
   */
  private val sessionWorker = Executors.newSingleThreadExecutor()

  /**
   * Bound to the main looper, so posted work runs on the main thread.
   */
  private val handler = Handler(Looper.getMainLooper())

  /**
   * Scheduled so it can run repeating or delayed tasks as well as one-off ones.
   */
  private val liveWorker = Executors.newSingleThreadScheduledExecutor()

  private lateinit var tokens: TokenStore
  private lateinit var recordingConsent: RecordingConsent
  private lateinit var session: RecordingSessionController
  private lateinit var requirements: RequirementsController
  private lateinit var form: FileUploadForm

  private val ioWorker = Executors.newSingleThreadExecutor()

  private val noticeWorker = Executors.newSingleThreadExecutor()

  private val transcriptWorker = Executors.newSingleThreadExecutor()

  private lateinit var consentOutbox: ConsentOutbox
  private lateinit var consentSync: ConsentSync
  private lateinit var player: RecordingPlayer
  private lateinit var recorder: AudioRecorder
  /**
   * Each value is held twice, as a State object and a delegated property over it, and both read
   * and write the same value, so Compose readers see writes from either side.
   */
  private val consentStageState = mutableStateOf(ConsentStage.NONE)
  private var consentStage by consentStageState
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

  /**
   * Nullable rather than lateinit, so code must handle the case where it is not set.
   */
  private var connection: ConnectionRuntime? = null
  private var login: LoginController? = null

  private var accountGate: AccountPendingGate? = null
  private var lastLoginProfile: AuthProfile? = null
  private val accountPendingState = mutableStateOf(false)
  private var accountPending by accountPendingState
  private val pendingUiState = mutableStateOf(AccountPendingUi())
  private var pendingUi by pendingUiState
  private val loginInfoOpenState = mutableStateOf(false)
  private var loginInfoOpen by loginInfoOpenState

  // --- live (realtime) subsystem ------------------------------------------------

  private lateinit var liveController: LiveSessionController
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
  private var pushRegistrar: PushRegistrar? = null
  private val pushWorker = Executors.newSingleThreadExecutor()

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

  private lateinit var updates: UpdateFeature
  private var autoInstallPrompted: String? = null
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
  private lateinit var transcript: TranscriptView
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
  private var pendingStart = false
  private var pendingLive = false
  private val restoringState = mutableStateOf(false)

  // --- visibility + lifecycle ---------------------------------------------------

  private var restoring by restoringState
  /**
   * Volatile so a value written on one thread is seen by a read on another without extra locking.
   */
  @Volatile
  private var pendingFile: (() -> Unit)? = null
  /**
   * A plain field, not observed by Compose.
   */
  private var visible = false
  private var pendingResume: Boolean = false

  private var uploads: AbandonableUploads? = null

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
      saveAutoUpdate(autoUpdate.copy(third = granted))
    }

  // The result is not used.
  private val pushPermissionLauncher =
    registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

  // Opens the picked document, if the user chose one.
  private val pickLauncher =
    registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
      if (uri != null) openPickedFile(uri)
    }
}
