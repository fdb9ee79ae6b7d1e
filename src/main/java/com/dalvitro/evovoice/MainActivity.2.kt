package com.dalvitro.evovoice

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dalvitro.evovoice.auth.AccountPendingGate
import com.dalvitro.evovoice.auth.EncryptedKeyValueStore
import com.dalvitro.evovoice.auth.LoginController
import com.dalvitro.evovoice.auth.OidcClient
import com.dalvitro.evovoice.auth.OidcConfig
import com.dalvitro.evovoice.auth.SharedPreferencesStore
import com.dalvitro.evovoice.auth.TokenStore
import com.dalvitro.evovoice.consent.ConsentOutbox
import com.dalvitro.evovoice.consent.ConsentSync
import com.dalvitro.evovoice.consent.LiveConsentSource
import com.dalvitro.evovoice.consent.RecordingConsent
import com.dalvitro.evovoice.device.AudioRecorder
import com.dalvitro.evovoice.device.LocalRecordings
import com.dalvitro.evovoice.live.LiveResume
import com.dalvitro.evovoice.notice.AesGcmNameCipher
import com.dalvitro.evovoice.notice.DismissedNotices
import com.dalvitro.evovoice.notice.LiveNoticeSource
import com.dalvitro.evovoice.notice.NoticeInbox
import com.dalvitro.evovoice.notice.RecordingList
import com.dalvitro.evovoice.notice.SpeakerNames
import com.dalvitro.evovoice.push.PushPrefs
import com.dalvitro.evovoice.push.PushRegistrar
import com.dalvitro.evovoice.requirements.LivePermitSource
import com.dalvitro.evovoice.requirements.LiveRecordingChoices
import com.dalvitro.evovoice.requirements.LiveRequirementSetsSource
import com.dalvitro.evovoice.requirements.RequirementsController
import com.dalvitro.evovoice.ui.ConnectionStatusBar
import com.dalvitro.evovoice.ui.EvoVoiceTheme
import com.dalvitro.evovoice.ui.loginInfoConsumesBack
import com.dalvitro.evovoice.update.AutoUpdatePrefs
import com.dalvitro.evovoice.update.UpdateFeature
import com.dalvitro.evovoice.upload.AbandonableUploads
import com.dalvitro.evovoice.upload.UploadResumeStore
import java.io.File
import java.util.concurrent.Executors

class MainActivity : ComponentActivity() {

    private lateinit var recordings: RecordingList
    private lateinit var inbox: NoticeInbox
    private lateinit var speakerNames: SpeakerNames
    private lateinit var requirements: RequirementsController
    private lateinit var localRecordings: LocalRecordings
    private lateinit var autoUpdatePrefs: AutoUpdatePrefs
    private lateinit var updates: UpdateFeature
    private lateinit var login: LoginController
    private lateinit var accountGate: AccountPendingGate
    private lateinit var tokens: TokenStore
    private lateinit var uploads: AbandonableUploads
    private lateinit var resumeStore: UploadResumeStore
    private lateinit var liveResume: LiveResume
    private lateinit var recordingConsent: RecordingConsent
    private lateinit var consentSync: ConsentSync
    private lateinit var consentOutbox: ConsentOutbox
    private lateinit var recorder: AudioRecorder
    private lateinit var dismissedNotices: DismissedNotices
    /**
     * A single thread runs push submissions one at a time, in the order they were submitted, and
     * keeps them off the UI thread.
     */
    private val pushWorker = Executors.newSingleThreadExecutor()
    private lateinit var pushPrefs: PushPrefs
    private lateinit var pushRegistrar: PushRegistrar
    private var installRequestedByNotification = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = SharedPreferencesStore(applicationContext)
        // The key is fetched lazily by the lambda each time the cipher needs it, not captured at
        // construction.
        val tokenCipher = AesGcmNameCipher { MainWiring.tokenKey() }
        // Tokens live in their own preferences file and pass through the cipher; the other stores
        // below share the default preferences.
        val tokenStore = EncryptedKeyValueStore(
            SharedPreferencesStore(applicationContext, "evo_voice_auth_enc"),
            tokenCipher,
        )
        tokens = TokenStore(tokenStore)
        resumeStore = UploadResumeStore(prefs)
        uploads = AbandonableUploads(store = resumeStore)
        recordingConsent = RecordingConsent(prefs)
        liveResume = LiveResume(prefs)
        consentOutbox = ConsentOutbox(prefs)
        // Local consent, the pending outbox and the live source are joined here, so all three are
        // built before it.
        consentSync = ConsentSync(recordingConsent, consentOutbox, LiveConsentSource(::onCreateConsentCallback))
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
                sets = { LiveRequirementSetsSource(::onCreateRequirementSets) },
                // Speaker names for a recording's voices.
                namesSource = { recordingId, voices -> speakerNames.forRecording(recordingId, voices) },
                // Whether this device keeps a local file for the recording.
                // post = runOnUiThread.
                hasLocalFile = { id -> localRecordings.fileFor(id) != null },
                post = { action -> runOnUiThread(action) },
                onRecordingsChanged = ::onCreateRecordingsChanged,
                permits = { LivePermitSource(::onCreatePermits) },
                choices =
                    {
                        LiveRecordingChoices(
                            LiveNoticeSource(::onCreateNotices),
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
                oidcFor = oidc,
            )
        // The gate needs both the token store and the login controller, so it is built after them.
        accountGate = AccountPendingGate(tokens, login)
        pushPrefs = PushPrefs(SharedPreferencesStore(applicationContext, "evo_voice_push"))
        pushRegistrar =
            PushRegistrar(
                push = MainWiring.push(applicationContext),
                prefs = pushPrefs,
                http = { MainWiring.voiceHttp() },
                versionName = "0.0.1-dev.513",
                // Runs off the UI thread, on the push worker.
                submit = { action -> pushWorker.execute(action) },
            )

        // These run only after every store and controller above is assigned, because lateinit
        // fields throw if they are read before assignment.
        setupConnection()
        restoreSession(prefs, tokenStore)
        setMic(computeMic())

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
        installRequestedByNotification = intent.getBooleanExtra("com.dalvitro.evovoice.extra.INSTALL_UPDATE", false)
        updates.schedule(autoUpdate)
        checkForUpdateAtStart()
    }

}
