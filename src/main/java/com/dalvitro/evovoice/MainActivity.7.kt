package com.dalvitro.evovoice

import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.core.content.ContextCompat
import com.dalvitro.evovoice.auth.AccountPendingGate
import com.dalvitro.evovoice.auth.KeyValueStore
import com.dalvitro.evovoice.auth.LoginController
import com.dalvitro.evovoice.auth.TokenStore
import com.dalvitro.evovoice.consent.ConsentOutbox
import com.dalvitro.evovoice.consent.ConsentPurpose
import com.dalvitro.evovoice.consent.ConsentStage
import com.dalvitro.evovoice.consent.ConsentSync
import com.dalvitro.evovoice.consent.RecordingConsent
import com.dalvitro.evovoice.device.AudioRecorder
import com.dalvitro.evovoice.push.PushRegistrar
import com.dalvitro.evovoice.push.PushTarget
import com.dalvitro.evovoice.session.MicPermission
import com.dalvitro.evovoice.session.RecordingSessionController
import com.dalvitro.evovoice.session.RecordingStatusApi
import com.dalvitro.evovoice.session.SessionState
import com.dalvitro.evovoice.session.StatusResult
import com.dalvitro.evovoice.session.StatusSource
import com.dalvitro.evovoice.session.UiCopy
import com.dalvitro.evovoice.session.Uploader
import com.dalvitro.evovoice.ui.ConsentTermsDialog
import com.dalvitro.evovoice.ui.ParticipantsDialog
import com.dalvitro.evovoice.ui.SessionUi
import com.dalvitro.evovoice.ui.copy
import com.dalvitro.evovoice.ui.micPermissionFor
import com.dalvitro.evovoice.ui.restoreFailedBecauseServerUnreachable
import com.dalvitro.evovoice.upload.UploadError
import java.util.concurrent.Executors

class MainActivity : ComponentActivity() {

    private lateinit var login: LoginController
    private lateinit var tokens: TokenStore
    private lateinit var pushRegistrar: PushRegistrar
    private lateinit var recorder: AudioRecorder
    private lateinit var accountGate: AccountPendingGate
    private lateinit var recordingConsent: RecordingConsent
    private lateinit var consentOutbox: ConsentOutbox
    private lateinit var consentSync: ConsentSync

    /** A push target held until the session restore resolves; dropped when it fails. */
    private var pendingPushTarget: PushTarget? = null

    private var visible = false

    private var session: RecordingSessionController? = null
    /**
     * Session steps run one at a time, in the order they were queued, and never wait behind
     * consent syncs or restore on ioWorker.
     */
    private val sessionWorker = Executors.newSingleThreadExecutor()

    /**
     * Restore and consent syncs share this worker, so a sync queued during restore runs after it.
     */
    private val ioWorker = Executors.newSingleThreadExecutor()

    /**
     * What the participants confirmation opens: a recording, a retry of the
     * current session, the file picker or a live session. A field, not a
     * parameter: the pre-record dialogs take no arguments.
     */
    private var consentPurpose: ConsentPurpose = ConsentPurpose.RECORD

    /** A recording the user asked to start, held until the mic grant lands. */
    private var pendingStart = false

    /** A recording awaiting re-authentication; resumed once the user logs in. */
    private var pendingResume = false

    private val pickLauncher: ActivityResultLauncher<Array<String>>
    private val micLauncher: ActivityResultLauncher<String>

    /** The microphone grant, as the screens read it. */
    private fun computeMic(): MicPermission {
        val granted =
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        if (granted) return MicPermission.GRANTED
        val prefs = getSharedPreferences("evo_voice_ui", MODE_PRIVATE)
        val hasRequested = prefs.getBoolean("mic_requested", false)
        val showRationale = shouldShowRequestPermissionRationale(
            android.Manifest.permission.RECORD_AUDIO,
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
        micLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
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
        setConsentStage(
            if (recordingConsent.isCurrent()) ConsentStage.PARTICIPANTS else ConsentStage.TERMS,
        )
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
        setConsentStage(ConsentStage.PARTICIPANTS)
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
                        setSignedIn(false)
                    }
                    result.reasked -> {
                        // The server asks again: drop the local consent so the
                        // next start opens the terms.
                        setConsentGiven(false)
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
                setConsentGiven(false)
            } else {
                // Agreed again meanwhile: the queued entry is shipped.
                syncConsent()
            }
        }
    }

    /** Continuing declined: step out of the pre-record dialogs with no effect. */
    internal fun onConsentCancelled() {
        setConsentStage(ConsentStage.NONE)
    }

    /**
     * Participants confirmed: close the dialogs and open what
     * [consentPurpose] names.
     */
    internal fun onParticipantsConfirmed() {
        setConsentStage(ConsentStage.NONE)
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
        val rec = recorder
        val uploader = Uploader { request -> upload(request) }
        val statusSource = StatusSource { recordingId ->
            val c = caller()
            // With no caller, polling yields an UNKNOWN error instead of a request.
            if (c == null) StatusResult.Err(UploadError.UNKNOWN)
            else RecordingStatusApi(c).fetch(recordingId)
        }
        // The controller is only touched on the session worker; UI state is
        // published back via runOnUiThread.
        val controller = RecordingSessionController(rec, uploader, statusSource)
        session = controller
        // Show the recording screen, locked to portrait.
        setScreen(Screen.Recording)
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
            errorMessage = if (controller.state == SessionState.ERROR) {
                // A missing error falls back to UNKNOWN so the ERROR screen always has a key.
                UiCopy.errorKey(controller.error ?: UploadError.UNKNOWN)
            } else null,
            failureMessage = when (reason) {
                is UiCopy.FailureReason.Known -> text(reason.key)
                is UiCopy.FailureReason.Fallback -> text("code_fallback", reason.code)
                UiCopy.FailureReason.None -> null
            },
            canRecordAgain = controller.canRecordAgain(),
        )

        runOnUiThread { setSessionUi(ui) }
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
            setSignedIn(false)
        }
    }

    private fun restoreSession(prefs: KeyValueStore, secure: KeyValueStore) {
        setRestoring(true)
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
                isSignedIn = signedIn,
                refreshAttempted = refreshAttempted,
                hasRefreshToken = tokens.hasRefreshToken(),
            )
            // Whether the account still awaits activation.
            val accountPending = if (signedIn) accountGate.isPending() else false

            runOnUiThread {
                // Notice is only written on the UI thread.
                if (serverUnreachable && !signedIn && getNotice() == Notice.NONE) {
                    setNotice(Notice.UNAVAILABLE)
                }
                // Account pending is set before signed-in flips, so the first signed-in state
                // already carries the gate.
                if (signedIn) {
                    setAccountPending(accountPending)
                    setSignedIn(true)
                    // Reconfirm the recording consent against the server.
                    syncConsent()
                    // Adopt a live session left over from an earlier process.
                    recoverLiveIfAny()
                }
                setRestoring(false)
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

}
