package com.dalvitro.evovoice

import android.net.Uri
import androidx.activity.ComponentActivity
import com.dalvitro.evovoice.auth.TokenStore
import com.dalvitro.evovoice.connection.ConnectionRuntime
import com.dalvitro.evovoice.connection.isConnectionLoss
import com.dalvitro.evovoice.consent.ConsentOutbox
import com.dalvitro.evovoice.device.ContentSource
import com.dalvitro.evovoice.device.LocalRecordings
import com.dalvitro.evovoice.device.RecordingPlayer
import com.dalvitro.evovoice.live.LiveSessionController
import com.dalvitro.evovoice.log.LogCode
import com.dalvitro.evovoice.log.LogStage
import com.dalvitro.evovoice.log.SizeBand
import com.dalvitro.evovoice.notice.LiveNoticeSource
import com.dalvitro.evovoice.notice.NoticeInbox
import com.dalvitro.evovoice.notice.RecordingList
import com.dalvitro.evovoice.notice.SpeakerNames
import com.dalvitro.evovoice.notice.TranscriptView
import com.dalvitro.evovoice.requirements.RequirementsController
import com.dalvitro.evovoice.session.FileUploadForm
import com.dalvitro.evovoice.session.RecordingSessionController
import com.dalvitro.evovoice.ui.FormUi
import com.dalvitro.evovoice.ui.TranscriptUi
import com.dalvitro.evovoice.ui.fileSummaryLine
import com.dalvitro.evovoice.upload.SpeakerCountInput
import com.dalvitro.evovoice.upload.UploadError
import com.dalvitro.evovoice.upload.UploadOutcome
import com.dalvitro.evovoice.upload.UploadRequest
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService

class MainActivity :
    ComponentActivity() {

    // Live transcription for the current run; null outside a transcribing recording.
    private var liveController: LiveSessionController? = null
    private val liveWorker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    private lateinit var connection: ConnectionRuntime
    private lateinit var consentOutbox: ConsentOutbox
    private var form: FileUploadForm? = null
    private lateinit var inbox: NoticeInbox
    private lateinit var localRecordings: LocalRecordings
    private var player: RecordingPlayer? = null
    private lateinit var recordings: RecordingList
    private lateinit var requirements: RequirementsController
    private var session: RecordingSessionController? = null
    private lateinit var speakerNames: SpeakerNames
    private lateinit var tokens: TokenStore
    private var transcript: TranscriptView? = null
    private var visible = false
    /**
     * Each single-thread worker runs its own kind of work in submission order. Different workers
     * run independently of each other.
     */
    private val sessionWorker = Executors.newSingleThreadExecutor()
    private val ioWorker = Executors.newSingleThreadExecutor()
    private val noticeWorker = Executors.newSingleThreadExecutor()
    private val transcriptWorker = Executors.newSingleThreadExecutor()

    /**
     * Notice actions share one worker, so a dismiss and a bulk action never overlap and apply in
     * the order they were asked.
     */
    internal fun dismissNotice(recordingId: String) {
        noticeWorker.execute {
            inbox.dismiss(recordingId)
            publishInbox()
            // A dismiss the server turned down as unauthorized returns to Welcome too.
            checkNoticeAuth()
        }
    }

    internal fun dismissAllNotices() {
        // Mark the bulk action as in flight before the server update runs on the worker.
        inboxUi = inboxUi?.copy(bulkFailed = false, bulkInFlight = true)
        noticeWorker.execute {
            inbox.dismissAll()
            publishInbox()
            checkNoticeAuth()
        }
    }

    internal fun markAllNotices() {
        inboxUi = inboxUi?.copy(bulkFailed = false, bulkInFlight = true)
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
        fileName: String,
        fromNotice: Boolean,
        fromList: Boolean = false,
    ) {
        val source = LiveNoticeSource(::startTranscriptFetch)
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
            transcript.segments.map { it.speaker },
        )
        val ui = TranscriptUi(
            listenState = view.state,
            null,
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
                    client = { speakerCount ->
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
        val speaker = form.beginSubmit() ?: run { publishForm(); return }
        publishForm()
        // The local form is passed in, so this outcome reaches the form that was submitted even if
        // a newer pick replaces this.form.
        ioWorker.execute { uploadFile(form, source, speaker) }
    }

    // A file upload held after a connection loss, re-run when the connection returns.
    // Volatile: written on the io worker, read from connection callbacks.
    @Volatile private var pendingFile: (() -> Unit)? = null

    /** One upload's worker body, shared by the submit path and the connection resume. */
    private fun uploadFile(form: FileUploadForm, source: ContentSource, speaker: SpeakerCountInput) {
        val outcome = upload(
            UploadRequest(
                sourceKey = source.sourceKey,
                fileName = source.displayName,
                source = source,
                speakerCount = speaker,
            ),
        )
        // A connection loss is neither logged nor finished. The upload is logged once, when it
        // finally completes or fails for another reason.
        if (outcome is UploadOutcome.Failed && isConnectionLoss(outcome.error)) {
            // Hold for the connection to return; no finishSubmit, so the form stays in its
            // submitting state.
            pendingFile = { uploadFile(form, source, speaker) }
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
                fileName = fileLine(source),
                speakerCount = (speaker as? SpeakerCountInput.Value)?.count,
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
        connection = ConnectionRuntime(signals) { label ->
            runOnUiThread { connectionLabel = label }
        }
        val watches = connection.coordinator
        watches.beginConnecting()
        // The inbox, only while it is on screen.
        watches.watch(
            id = "inbox",
            wanted = {
                signedIn && screen == Screen.Inbox && inbox.connectionLost
            },
            trigger = { onWorker(noticeWorker, ::reconnectInbox) },
        )
        // The recordings list the same way.
        watches.watch(
            id = "recordings",
            wanted = {
                signedIn && screen == Screen.Recordings && recordings.connectionLost
            },
            trigger = { onWorker(noticeWorker, ::reconnectRecordings) },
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
            trigger = { onWorker(ioWorker, ::restoreSession) },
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

}
