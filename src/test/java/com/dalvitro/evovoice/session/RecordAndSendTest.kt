/*
 * Runs a recording through the whole send path: a session controller records from StubMic, uploads
 * through AbandonableUploads using the caller held in current, then polls status with tick until
 * the stub server reports a final state. session() builds each controller so that its uploader and
 * status source read current on every call, which lets a test go offline and come back by
 * reassigning it. recordAndSend fixes the order begin, stop, runUpload that every test here uses
 * before polling. StubVoiceApi keeps failWith and stepMillis on a shared object, and the After
 * hook clears failWith.
 */
package com.dalvitro.evovoice.session

import com.dalvitro.evovoice.VoiceKit
import com.dalvitro.evovoice.device.AudioRecorder
import com.dalvitro.evovoice.device.LocalRecordings
import com.dalvitro.evovoice.notice.LiveNoticeSource
import com.dalvitro.evovoice.notice.NoticeApi
import com.dalvitro.evovoice.notice.TranscriptState
import com.dalvitro.evovoice.notice.TranscriptView
import com.dalvitro.evovoice.stubs.StubMic
import com.dalvitro.evovoice.stubs.StubVoiceApi
import com.dalvitro.evovoice.upload.AbandonableUploads
import com.dalvitro.evovoice.upload.UploadError
import com.dalvitro.evovoice.upload.UploadResumeStore
import com.dalvitro.evovoice.upload.VoiceCaller
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Record and send (home_start → stop → upload → status polls → transcript), as MainActivity.startSession wires it. */
@RunWith(RobolectricTestRunner::class)
class RecordAndSendTest {
    /**
     * Fresh folder per test; it holds the generated wav, the recorder's output and the kept
     * copies.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val caller = VoiceKit.caller()
    /**
     * Lazy because TemporaryFolder creates its root only when the rule runs, after construction,
     * and newFile would throw before that. The 3.0 gives the 3 s wav that StubMic plays back.
     */
    private val audio by lazy { VoiceKit.wav(tmp.newFile("talk.wav"), 3.0) }
    /**
     * The recorder writes under the temp root and gets a new StubMic over the same wav from its
     * factory.
     */
    private val recorder by lazy { AudioRecorder({ tmp.root }, { StubMic(audio) }) }

    /**
     * failWith outlives the test on the stub object, so it is cleared here or the decode_error
     * case would leak into later tests.
     */
    @After fun reset() { StubVoiceApi.failWith = null }

    /** MainActivity asks for its caller on each call. */
    private var current: VoiceCaller = caller

    /**
     * Each session gets a new AbandonableUploads over fresh preferences; both lambdas read current
     * at call time rather than capturing one caller.
     */
    private fun session(): RecordingSessionController {
        val uploads = AbandonableUploads(UploadResumeStore(VoiceKit.prefs()))
        return RecordingSessionController(recorder, Uploader { uploads.upload(current, it) },
            StatusSource { RecordingStatusApi(current).fetch(it) })
    }

    /**
     * Stopping at 3_500 ms and asking at 9_000 still gives 3: elapsed time is frozen at stop and
     * counted in whole seconds (3.5 s → 3).
     */
    private fun recordAndSend(s: RecordingSessionController) {
        s.begin(0)
        s.stop(3_500)
        assertEquals(3, s.elapsedSec(9_000))
        s.runUpload(0)
    }

    /**
     * tick returns true only when a poll was due; the polls at 0, 15 s and 45 s follow
     * PollSchedule. The stub needs stepMillis of real time before moving a recording on, hence the
     * sleep, and 0 lets the 45 s poll reach DONE at once.
     */
    @Test fun recordingIsSentPolledToDoneKeptAndItsTranscriptOpens() {
        StubVoiceApi.stepMillis = 2_000
        val s = session()
        recordAndSend(s)
        assertEquals(SessionState.QUEUED, s.state)
        val id = s.recordingId!!
        val kept = LocalRecordings(tmp.newFolder("kept"))
        // The copy is filed under the server id; the kept bytes must still equal the wav after the
        // recorder's own file is deleted.
        assertTrue(kept.keep(recorder.finishedFile(), id))
        recorder.deleteFinished()
        assertArrayEquals(audio.readBytes(), kept.fileFor(id)!!.readBytes())

        // The first poll is due at once, but the stub still reports the recording as queued.
        assertTrue(s.tick(0))
        assertEquals(SessionState.QUEUED, s.state)
        assertFalse(s.tick(10_000))                   // next poll is due at 15 s
        Thread.sleep(2_000)                           // the stand-in's first step
        assertTrue(s.tick(15_000))
        assertEquals(SessionState.TRANSCRIBING, s.state)
        StubVoiceApi.stepMillis = 0
        assertTrue(s.tick(45_000))
        assertEquals(SessionState.DONE, s.state)

        // The transcript view uses caller directly, not current, and starts at 50 s on its own
        // clock.
        val view = TranscriptView(LiveNoticeSource { caller }, id)
        view.start(50_000)
        assertEquals(TranscriptState.SUCCESS, view.state)
        assertTrue(view.transcript!!.segments.all { it.speaker!!.startsWith("SPEAKER_") && it.text.isNotEmpty() })
    }

    /**
     * failWith makes the stub fail the recording with that code, so the first poll lands in
     * FAILED, which offers a retry. failureReason gives Known with a code_ prefix for
     * decode_error, Fallback with the raw text for gpu_lost, and None for Not-A-Code.
     */
    @Test fun failedRecordingShowsItsCodeAndOffersARetry() {
        StubVoiceApi.failWith = "decode_error"
        val s = session()
        recordAndSend(s)
        s.tick(0)
        assertEquals(SessionState.FAILED, s.state)
        assertEquals(UiCopy.FailureReason.Known("code_decode_error"), UiCopy.failureReason(s.errorCode))
        assertTrue(s.canRetry())
        assertEquals(UiCopy.FailureReason.Fallback("gpu_lost"), UiCopy.failureReason("gpu_lost"))
        assertEquals(UiCopy.FailureReason.None, UiCopy.failureReason("Not-A-Code"))
    }

    /**
     * With the offline caller the session stays UPLOADING and flags awaitingConnection instead of
     * failing; once current is online again, runUpload at 60 s reaches QUEUED.
     */
    @Test fun offlineUploadWaitsForTheConnectionThenResends() {
        current = VoiceKit.offline()
        val s = session()
        recordAndSend(s)
        assertEquals(SessionState.UPLOADING, s.state)
        assertTrue(s.awaitingConnection)
        current = caller
        s.runUpload(60_000)
        assertEquals(SessionState.QUEUED, s.state)
    }

    /**
     * Sampling every 5 s up to 700 s, polls fall at 0, 15, 45, 105 and 165 s (gaps of 15, 30, then
     * 60 s), and none at or after 600 s, where isLongStay already holds.
     */
    @Test fun statusPollsFollowTheScheduleAndStopOnAMissingRecording() {
        val p = PollSchedule()
        p.start(0)
        val due = (0L..700_000L step 5_000).filter { p.due(it) }
        assertEquals(listOf(0L, 15_000, 45_000, 105_000, 165_000), due.take(5))
        assertTrue(p.isLongStay(600_000))
        assertTrue(due.all { it < 600_000 })

        val s = session()
        recordAndSend(s)
        // While hidden, tick skips the due poll and returns false; that same poll runs once the
        // session is visible again.
        s.visible = false
        assertFalse(s.tick(0))                        // hidden: no poll
        s.visible = true
        // After the server-side delete, the next poll finds nothing: ERROR with NOT_FOUND, which
        // unlike FAILED offers no retry.
        NoticeApi(caller).deleteRecording(s.recordingId!!)
        assertTrue(s.tick(0))
        assertEquals(SessionState.ERROR, s.state)
        assertEquals(UploadError.NOT_FOUND, s.error)
        assertFalse(s.canRetry())
    }
}
