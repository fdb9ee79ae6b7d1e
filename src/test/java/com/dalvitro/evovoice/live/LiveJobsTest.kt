/*
 * Runs LiveSessionController end to end against the stub server, with a real LiveApi, a segment
 * recorder writing under a temporary folder, and a LiveResume kept in shared preferences. Each
 * test moves the controller's own clock forward and calls tick() so retries, sending and polling
 * happen on demand. setUp starts the stub server, clears its live sessions, sets one-second
 * segments, accepts only the token for alice and plays a generated tone through the stub
 * microphone; tearDown removes that microphone. The tests cover starting and sending, stopping
 * with a summary, error handling, resuming after the process went away, and the foreground
 * service.
 */
package com.dalvitro.evovoice.live

import android.app.Application
import android.app.Notification
import androidx.test.core.app.ApplicationProvider
import com.dalvitro.evovoice.MainActivity
import com.dalvitro.evovoice.auth.SharedPreferencesStore
import com.dalvitro.evovoice.device.LiveSegmentRecorder
import com.dalvitro.evovoice.stubs.StubAuth
import com.dalvitro.evovoice.stubs.StubLive
import com.dalvitro.evovoice.stubs.StubLiveMic
import com.dalvitro.evovoice.stubs.StubRecordings
import com.dalvitro.evovoice.stubs.StubServer
import com.dalvitro.evovoice.upload.HttpsVoiceHttp
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The live jobs, with the controller built as MainActivity.newLiveController builds it. */
@RunWith(RobolectricTestRunner::class)
class LiveJobsTest {
    /**
     * nanoTime in the name gives each test instance its own folder. Segments go to its
     * live-segments subfolder, which the storage case expects to be empty after leaving a session
     * unsent.
     */
    private val dir = File(System.getProperty("java.io.tmpdir"), "live-${System.nanoTime()}")
    /**
     * Read back through load(): null once a session is finished, left or abandoned, and a record
     * after suspendForExit.
     */
    private val resume = LiveResume(SharedPreferencesStore(ApplicationProvider.getApplicationContext(), "live"))
    /**
     * The controller's clock. tickUntil adds 1,000 per tick after a real 100 ms sleep, so
     * controller time runs ten times faster than wall time.
     */
    private var now = 1_000_000L
    private var withdrawals = 0

    /**
     * The sleeper defaults to a real Thread.sleep. The error test passes a no-op so backoff waits
     * return at once. The clock argument reads the now field.
     */
    private fun controller(sleeper: (Long) -> Unit = { Thread.sleep(it) }) = LiveSessionController(
        LiveApi(HttpsVoiceHttp(), "https://api.example/", { "tok-alice" }, { false }, sleeper),
        LiveSegmentRecorder(SegmentFiles(File(dir, "live-segments"))),
        resume,
        { 2 },
        { withdrawals++ },
        { now },
    )

    /** Ticks once a second of the controller's clock until [done], waiting on the real-time microphone. */
    private fun LiveSessionController.tickUntil(done: (LiveUi) -> Boolean): LiveUi {
        // The loop stops after 10 s of real time even if done never holds. It then returns the
        // last state, so the caller's assertion is what reports the failure.
        val until = System.currentTimeMillis() + 10_000
        while (!done(ui()) && System.currentTimeMillis() < until) { Thread.sleep(100); now += 1_000; tick() }
        return ui()
    }

    /**
     * single() throws unless the stub holds exactly one session, which is why the stub is reset
     * before each session these tests start.
     */
    private fun session() = StubLive.sessions.values.single()

    @Before
    fun setUp() {
        StubServer.start()
        StubLive.register()
        StubLive.reset()
        StubLive.segmentSeconds = 1
        StubAuth.accountOf = { if (it == "tok-alice") "alice" else null }
        StubLiveMic.use(StubLiveMic.tone(File(dir, "talk.wav"), 4))
    }

    @After
    fun tearDown() = StubLiveMic.clear()

    @Test
    fun startsRecordsAndSendsSegmentsWithLiveLines() {
        val live = controller()
        live.start()
        assertEquals(LivePhase.RECORDING, live.phase)
        val t0 = System.currentTimeMillis()
        val ui = live.tickUntil { it.sent >= 2 }
        // The microphone runs in real time: two 1 s segments take two seconds.
        assertTrue(System.currentTimeMillis() - t0 >= 1_900)
        // Checks that pending always equals segments made minus segments sent, and that Stop is
        // offered while recording.
        assertTrue(ui.canStop && ui.made >= 2 && ui.pending == ui.made - ui.sent)
        // Sequence numbers start at 0, and the first two segments reach the server under 0 and 1.
        assertEquals(listOf(0, 1), session().segments.keys.sorted().take(2))
        // Lines come from the transcript poll; all but the newest are final.
        val lines = live.tickUntil { it.lines.size >= 2 }.lines
        // Each shown line must match the text the stub session holds for that line's index.
        assertEquals(lines.map { session().line(it.index) }, lines.map { it.text })
        assertFalse(lines.first().tentative)
        live.abandon()
    }

    @Test
    fun stopFinishesAndSummarizes() {
        val live = controller()
        live.start()
        live.tickUntil { it.sent >= 1 }
        live.stop()
        var ui = live.ui()
        assertEquals(LivePhase.FINISHED, ui.phase)
        val id = session().id
        assertEquals(id, ui.recordingId)
        assertEquals(0, ui.missing)
        // A finished session leaves no resume record behind.
        assertNull(resume.load())
        // Stopping also marks the server-side recording for alice as done.
        assertEquals("done", StubRecordings.get("alice", id)!!.status)
        // The first tick after stop polls the summary, which the stub has ready at once.
        live.tick()
        ui = live.ui()
        assertEquals(SummaryStatus.DONE, ui.summary.status)
        // The stub summary starts with the number of transcript lines followed by "segments".
        assertTrue(ui.summary.text!!.startsWith("${session().lines().size} segments"))
        assertEquals("alice", ui.summary.items.first().owner)
    }

    @Test
    fun errorsRetryWithBackoffOrWaitForTheUser() {
        val live = controller(sleeper = {})
        // Live switched off on the server: start fails and Home hides Live until its second entry.
        StubLive.failStatus = 404; StubLive.failTimes = 1
        live.start()
        assertEquals(LiveNotice.UNAVAILABLE, live.ui().notice)
        // After markUnavailable, the first Home entry still hides Live and the second shows it
        // again.
        val gate = LiveAvailability().apply { markUnavailable(); onHomeEntered() }
        assertFalse(gate.available)
        gate.onHomeEntered()
        assertTrue(gate.available)
        // Restart while the server fails: the start waits and reopens by itself.
        StubLive.failStatus = 503; StubLive.failTimes = 4
        live.start()
        assertTrue(live.phase == LivePhase.START_FAILED && live.ui().waiting)
        assertEquals(LivePhase.RECORDING, live.tickUntil { it.phase == LivePhase.RECORDING }.phase)
        // Rate limiting while sending backs off and resumes.
        StubLive.failStatus = 429; StubLive.failTimes = Int.MAX_VALUE
        assertEquals(LivePhase.RECORDING, live.tickUntil { it.notice == LiveNotice.RATE_LIMITED }.phase)
        StubLive.failStatus = 0
        assertEquals(LiveNotice.NONE, live.tickUntil { it.notice == LiveNotice.NONE && it.sent >= 1 }.notice)
        // Out of space is not retried: the session is stuck until the user leaves it unsent.
        StubLive.failStatus = 507
        live.stop()
        val ui = live.ui()
        assertTrue(ui.phase == LivePhase.FINISHING && ui.canLeave && ui.notice == LiveNotice.STORAGE)
        // Leaving unsent returns to IDLE, clears the resume record and deletes the segment files.
        live.leaveUnsent()
        assertEquals(LivePhase.IDLE, live.phase)
        assertNull(resume.load())
        assertTrue(File(dir, "live-segments").listFiles().isNullOrEmpty())
    }

    @Test
    fun resumesAfterTheProcessWentAwayAndAbandonsOnSignOut() {
        val first = controller()
        first.start()
        first.tickUntil { it.sent >= 1 }
        // Ends this controller but keeps the resume record for a later process to pick up.
        first.suspendForExit()
        val kept = resume.load()
        assertNotNull(kept)
        // A new process finds the record, flushes what is left and ends the session.
        val second = controller()
        // recover sends the remaining segments and ends the session, so the server's segment count
        // equals the record's nextSeq.
        second.recover(kept!!)
        assertEquals(LivePhase.FINISHED, second.phase)
        assertEquals(kept.nextSeq, session().segmentCount)
        assertEquals(session().id, second.ui().recordingId)

        // The stub is cleared so the third session starts from an empty server with one-second
        // segments again.
        StubLive.reset()
        StubLive.segmentSeconds = 1
        val third = controller()
        third.start()
        third.abandon()
        assertEquals(LivePhase.IDLE, third.phase)
        assertNull(resume.load())
    }

    @Test
    fun recordingRunsAsAMicrophoneForegroundService() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        LiveRecordingService.start(app)
        // LiveRecordingService.start issues a startService intent, which Robolectric captures here
        // instead of running it.
        val started = shadowOf(app).nextStartedService
        assertEquals(LiveRecordingService::class.java.name, started.component!!.className)
        // The service is built from that captured intent, then created and given onStartCommand,
        // so it posts its foreground notification.
        val service = Robolectric.buildService(LiveRecordingService::class.java, started).create().startCommand(0, 1).get()
        val shown = shadowOf(service).lastForegroundNotification
        // The notification must be ongoing, and a tap on it must open MainActivity.
        assertTrue(shown.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(MainActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)
        LiveRecordingService.stop(app)
        // stop must stop the same component that start launched.
        assertEquals(started.component, shadowOf(app).nextStoppedService.component)
    }
}
