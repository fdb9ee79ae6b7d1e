package com.dalvitro.evovoice

import android.os.Build
import androidx.activity.ComponentActivity
import com.dalvitro.evovoice.auth.TokenStore
import com.dalvitro.evovoice.consent.ConsentOutbox
import com.dalvitro.evovoice.consent.RecordingConsent
import com.dalvitro.evovoice.device.AudioRecorder
import com.dalvitro.evovoice.device.LocalRecordings
import com.dalvitro.evovoice.device.RecordingPlayer
import com.dalvitro.evovoice.feedback.Diagnostics
import com.dalvitro.evovoice.feedback.FeedbackApi
import com.dalvitro.evovoice.feedback.FeedbackConfig
import com.dalvitro.evovoice.feedback.FeedbackCopy
import com.dalvitro.evovoice.feedback.FeedbackResult
import com.dalvitro.evovoice.licenses.LicenseLoader
import com.dalvitro.evovoice.log.CountBand
import com.dalvitro.evovoice.log.LogCode
import com.dalvitro.evovoice.log.LogStage
import com.dalvitro.evovoice.notice.DeleteOutcome
import com.dalvitro.evovoice.notice.InboxState
import com.dalvitro.evovoice.notice.NoticeInbox
import com.dalvitro.evovoice.notice.OpenTarget
import com.dalvitro.evovoice.notice.RecordingList
import com.dalvitro.evovoice.notice.TranscriptView
import com.dalvitro.evovoice.push.PushRegistrar
import com.dalvitro.evovoice.session.RecordingSessionController
import com.dalvitro.evovoice.ui.FeedbackUi
import com.dalvitro.evovoice.ui.PrivacyLink
import com.dalvitro.evovoice.ui.RecordingsUi
import com.dalvitro.evovoice.upload.AbandonableUploads
import com.dalvitro.evovoice.upload.VoiceCaller
import java.time.ZoneId
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class MainActivity : ComponentActivity() {

    private lateinit var tokens: TokenStore
    private lateinit var inbox: NoticeInbox
    private lateinit var recordings: RecordingList
    private lateinit var localRecordings: LocalRecordings
    private lateinit var recordingConsent: RecordingConsent
    private lateinit var consentOutbox: ConsentOutbox
    private lateinit var pushRegistrar: PushRegistrar
    private lateinit var recorder: AudioRecorder
    private var player: RecordingPlayer? = null

    private lateinit var uploads: AbandonableUploads

    // Network and disk work runs here, never on the UI thread.
    private val ioWorker: ExecutorService = Executors.newSingleThreadExecutor()
    // Single-thread executor for notice and recording-list work (load, badge
    // confirm, open, remove).
    private val noticeWorker: ExecutorService = Executors.newSingleThreadExecutor()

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
        recordingsUi = current.copy(removingId = recordingId, removingMessage = null)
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
                ZoneId.systemDefault(), localRecordings.ids(), removingId = null, removingMessage = message)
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
    private fun privacyUrl(): String = PrivacyLink.pick(
        tokens.profile(),
        evoDocs = "https://docs-dev.example/privacy/", orgDocs = "https://org-docs-dev.example/privacy/")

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
                osVersion = "Android ${Build.VERSION.RELEASE}")
            // Without a profile, no request is made.
            val result = if (tokens.profile() == null) FeedbackResult.Unavailable
            else FeedbackApi(
                VoiceCaller(
                    MainWiring.voiceHttp(), base,
                    ::accessToken, ::refreshAccessToken,
                    transport = ::currentTransport)).send(ui.draft, diagnostics)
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
        // The stored version is read before clear() wipes it. With none stored, 2 is used.
        val version = recordingConsent.version() ?: 2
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

}
