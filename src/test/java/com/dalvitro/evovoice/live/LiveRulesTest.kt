/*
 * Checks the live recording rules one at a time: segment cutting, time and segment limits, resume
 * record validation, the ordered upload queue and the summary polling schedule. An in-memory
 * KeyValueStore stands behind LiveResume. The LiveApi targets the stub server with the token for
 * bob and a no-op sleeper. Segments come from the Made fake, so no microphone or files are
 * involved.
 */
package com.dalvitro.evovoice.live

import com.dalvitro.evovoice.auth.KeyValueStore
import com.dalvitro.evovoice.stubs.StubAuth
import com.dalvitro.evovoice.stubs.StubLive
import com.dalvitro.evovoice.stubs.StubServer
import com.dalvitro.evovoice.upload.HttpsVoiceHttp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveRulesTest {
    /**
     * The backing map is exposed so a test can write a malformed resume record straight into it.
     */
    private val store = object : KeyValueStore {
        val map = HashMap<String, String>()
        override fun get(key: String) = map[key]
        override fun put(values: Map<String, String>) { map.putAll(values) }
        override fun remove(keys: Set<String>) { map.keys.removeAll(keys) }
    }
    private val resume = LiveResume(store)
    private val api = LiveApi(HttpsVoiceHttp(), "https://api.example", { "tok-bob" }, { false }, {})
    private var now = 5_000_000L

    /** Segments made in memory; [count] grows as the test says. */
    private class Made(override var count: Int = 0) : SegmentSource {
        val released = mutableListOf<Int>()
        override fun read(seq: Int) = "segment $seq".toByteArray()
        override fun release(seq: Int) { released += seq }
    }

    /**
     * Every stop adds one segment and restore sets the count, so a start followed by a stop yields
     * exactly one segment.
     */
    private class FakeRecorder(override val source: Made = Made()) : LiveRecorder {
        override val failed = false
        override fun start(segmentSeconds: Int) = true
        override fun stop() { source.count++ }
        override fun cleanup() = Unit
        override fun restore(count: Int) { source.count = count }
    }

    @Before
    fun setUp() {
        StubServer.start()
        StubLive.register()
        StubLive.reset()
        StubAuth.accountOf = { if (it == "tok-bob") "bob" else null }
    }

    @Test
    fun cutterSlicesSamplesIntoSegments() {
        val parts = mutableListOf<Triple<Int, Int, Boolean>>()
        // Triples are offset, count and completes-segment. In this setup a segment is 100 samples.
        // Feeding 90 gives (0,90,false). Feeding 130 more gives 10 samples that complete it
        // (0,10,true), a full segment (10,100,true), and 20 left over (110,20,false). hasData is
        // true because those 20 samples are still waiting.
        val cutter = SegmentCutter(10, 10)
        cutter.feed(90) { o, n, c -> parts += Triple(o, n, c) }
        cutter.feed(130) { o, n, c -> parts += Triple(o, n, c) }
        assertEquals(listOf(Triple(0, 90, false), Triple(0, 10, true), Triple(10, 100, true), Triple(110, 20, false)), parts)
        assertTrue(cutter.hasData)
    }

    @Test
    fun limitsWarnThenStop() {
        // With time in milliseconds and a segment count: 11 min and 0 segments is OK. 10 min is
        // NEAR_TIME even at 1,450 segments. An hour at 1,440 segments is NEAR_SEGMENTS. 1,500
        // segments or 0 ms is REACHED.
        assertEquals(LiveLimits.State.OK, LiveLimits.state(11 * 60_000L, 0))
        assertEquals(LiveLimits.State.NEAR_TIME, LiveLimits.state(10 * 60_000L, 1_450))
        assertEquals(LiveLimits.State.NEAR_SEGMENTS, LiveLimits.state(3_600_000L, 1_440))
        assertEquals(LiveLimits.State.REACHED, LiveLimits.state(3_600_000L, 1_500))
        assertEquals(LiveLimits.State.REACHED, LiveLimits.state(0, 0))
        // The server's expiry wins over the 4 h cap when sooner; minutes round up.
        assertEquals(60_000L, LiveLimits.remainingMillis(0, 120_000L, 60_000L))
        // 60,001 ms is one minute plus 1 ms, which rounds up to 2.
        assertEquals(2, LiveLimits.minutesLeft(60_001L))
    }

    @Test
    fun resumeRecordKeepsOnlySoundValues() {
        // An Info holds the session id, the next sequence and the uploaded count.
        resume.save("live-1", 4, 2)
        assertEquals(LiveResume.Info("live-1", 4, 2), resume.load())
        // Both saves are ignored: an uploaded count above nextSeq, and an id with path characters.
        // The earlier record stays.
        resume.save("live-1", 1, 2)
        resume.save("../x", 5, 0)
        assertEquals(LiveResume.Info("live-1", 4, 2), resume.load())
        // A raw pipe-separated record with uploaded 5 above nextSeq 3 is refused on load.
        store.map["live.resume"] = "live-1|3|5"
        assertNull(resume.load())
        // Received sequences 0,1,1,2,4 give 3: the duplicate 1 adds nothing, and counting stops at
        // the gap at 3.
        assertEquals(3, LiveStatus("live", listOf(0, 1, 1, 2, 4), null, emptyList(), SummaryStatus.NONE, null).contiguousReceived)
    }

    @Test
    fun queueSendsInOrderRetriesTheSameSegmentAndEndsWithTheCount() {
        val session = (api.start() as LiveResult.Ok).value
        val made = Made(3)
        val queue = LiveQueue(api, session, made, resume, now, { now })
        // Only the first upload gets 429. The first pump halts there with all 3 segments still
        // unsent, and the second pump sends 0, 1 and 2 in order.
        StubLive.failStatus = 429; StubLive.failTimes = 1
        assertEquals(LiveRunResult.Halted(LiveError.RATE_LIMITED, 3), queue.pump())
        assertEquals(0, queue.uploaded)
        assertEquals(LiveRunResult.Caught(3), queue.pump())
        val kept = StubLive.sessions[session.sessionId]!!
        assertEquals(listOf(0, 1, 2), kept.segments.keys.sorted())
        assertEquals("segment 2", String(kept.segments[2]!!))
        // Each segment is released only after the server accepted it, and the resume record then
        // shows nextSeq 3 with 3 uploaded.
        assertEquals(listOf(0, 1, 2), made.released)
        assertEquals(LiveResume.Info(session.sessionId, 3, 3), resume.load())
        // A repeat of a segment is accepted; end reports what is missing.
        assertTrue(api.uploadChunk(session.sessionId, 2, "again".toByteArray()) is LiveResult.Ok)
        made.count = 4
        // finish sends the newly made segment 3, then ends with a total of 4 and nothing missing.
        // The resume record is gone afterwards.
        assertEquals(LiveRunResult.Ended(4), queue.finish())
        assertEquals(emptyList<Int>(), queue.ended!!.missingSegments)
        assertNull(resume.load())
        // Past the deadline nothing more is sent.
        val late = LiveQueue(api, session, Made(1), resume, now, { now + LiveQueue.MAX_DURATION_MILLIS })
        assertEquals(LiveError.EXPIRED, (late.pump() as LiveRunResult.Halted).error)
    }

    @Test
    fun summaryIsPolledOnScheduleUntilTheLongWait() {
        // summaryMillis controls how long the stub takes to produce the summary. An hour keeps it
        // pending for the whole first case.
        StubLive.summaryMillis = 3_600_000L
        // Only the clock is given by name, so the controller's other settings take their defaults.
        val live = LiveSessionController(api, FakeRecorder(), resume, clock = { now })
        live.start()
        live.stop()
        assertEquals(SummaryStatus.PENDING, live.ui().summary.status)
        live.tick() // polled at once: still pending
        StubLive.summaryMillis = 0
        now += 10_000
        live.tick() // not due before 15 s
        assertEquals(SummaryStatus.PENDING, live.ui().summary.status)
        now += 5_000
        live.tick()
        assertEquals(SummaryStatus.DONE, live.ui().summary.status)

        // A summary that takes long: after ten minutes the screen says so and polling stops until a refresh.
        StubLive.reset()
        StubLive.summaryMillis = 3_600_000L
        val slow = LiveSessionController(api, FakeRecorder(), resume, clock = { now })
        slow.start()
        slow.stop()
        // 600,000 ms after stopping is the ten-minute mark. From then on ticks stop polling, so
        // the summary made ready below is not seen until refreshSummary clears longWait.
        now += 600_000
        slow.tick()
        assertTrue(slow.ui().summary.longWait)
        StubLive.summaryMillis = 0
        now += 60_000
        slow.tick()
        assertEquals(SummaryStatus.PENDING, slow.ui().summary.status)
        slow.refreshSummary()
        assertFalse(slow.ui().summary.longWait)
        slow.tick()
        assertEquals(SummaryStatus.DONE, slow.ui().summary.status)
    }
}
