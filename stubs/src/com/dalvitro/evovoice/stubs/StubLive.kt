/*
 * Stand-in (not the real server) for the live part of the voice API at https://api.example, on the
 * paths live/LiveApi.kt calls: sessions with a segment length and an expiry, segments kept in order
 * (a repeat of the last ones is accepted), transcript lines derived from each received segment's
 * bytes (speech recognition cannot be had here), end with the missing segments, status for
 * recovery, and a summary with action items derived from the session's lines. On end the session's
 * audio becomes a recording in StubRecordings. The 404/409/429/507 answers are reached through
 * [failStatus].
 */
package com.dalvitro.evovoice.stubs

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.CRC32

object StubLive {
    /** Segment length handed out at start (seconds). */
    @Volatile var segmentSeconds = 10
    /** A session expires this long after its start. */
    @Volatile var sessionMillis = 4 * 3_600_000L
    /** The summary is ready this long after end; negative: its making fails. */
    @Volatile var summaryMillis = 0L
    /** When non-zero, the next [failTimes] live requests get this status with [failCode]. */
    @Volatile var failStatus = 0
    @Volatile var failCode: String? = null
    @Volatile var failTimes = Int.MAX_VALUE

    class Session(val id: String, val account: String, val expiresAt: Long) {
        val segments = ConcurrentHashMap<Int, ByteArray>()
        @Volatile var ended = false
        @Volatile var endedAt = 0L
        @Volatile var segmentCount: Int? = null
        /** One line per received segment, from its bytes; the newest is tentative while live. */
        fun line(seq: Int): String? = segments[seq]?.let { bytes ->
            val crc = CRC32().apply { update(bytes) }.value
            "Segment ${seq + 1}: ${bytes.size} bytes, level ${bytes.sumOf { it.toInt() and 0xff } / bytes.size}, mark %08x".format(crc)
        }
        fun lines(): List<String> = segments.keys.sorted().mapNotNull { line(it) }
        fun missing(): List<Int> = (0 until (segmentCount ?: segments.size)).filter { !segments.containsKey(it) }
    }

    val sessions = ConcurrentHashMap<String, Session>()
    private var counter = 0

    private val segmentPath = Regex("/api/voice/live/([^/]+)/segments/(\\d+)")
    private val sessionPath = Regex("/api/voice/live/([^/]+)(/transcript|/end|/summary)?")

    private var registered = false

    @Synchronized
    fun register() {
        if (!registered) StubServer.register(StubRoute { req -> if (req.path.startsWith("/api/voice/live")) answer(req) else null })
        registered = true
    }

    private fun error(status: Int, code: String) = StubResponse.json(status, """{"error":"$code","reason":"stand-in"}""")

    private fun answer(req: StubRequest): StubResponse {
        val account = StubAuth.account(req) ?: return error(401, "unauthorized")
        if (failStatus != 0 && failTimes > 0) {
            failTimes--
            return error(failStatus, failCode ?: "stand_in_failure")
        }
        if (req.method == "POST" && req.path == "/api/voice/live") {
            if (sessions.values.any { it.account == account && !it.ended && it.expiresAt > System.currentTimeMillis() }) {
                return error(409, "session_active")
            }
            val s = Session("live-${synchronized(this) { ++counter }}-${System.nanoTime() % 100_000}", account,
                System.currentTimeMillis() + sessionMillis)
            sessions[s.id] = s
            return StubResponse.json(201, """{"sessionId":"${s.id}","segmentSeconds":$segmentSeconds,"chunkSeconds":$segmentSeconds,"expiresAt":"${Instant.ofEpochMilli(s.expiresAt)}"}""")
        }
        segmentPath.matchEntire(req.path)?.let { m ->
            val s = sessions[m.groupValues[1]]?.takeIf { it.account == account } ?: return error(404, "not_found")
            val seq = m.groupValues[2].toInt()
            if (s.ended) return error(409, "not_live")
            if (System.currentTimeMillis() >= s.expiresAt) return error(409, "session_expired")
            if (req.method != "PUT" || req.body.isEmpty() || seq > s.segments.size) return error(400, "out_of_order")
            s.segments[seq] = req.body
            return StubResponse.json(200, "{}")
        }
        val m = sessionPath.matchEntire(req.path) ?: return error(404, "not_found")
        val s = sessions[m.groupValues[1]]?.takeIf { it.account == account } ?: return error(404, "not_found")
        return when (m.groupValues[2]) {
            "/transcript" -> {
                val after = req.query["after"]?.toIntOrNull() ?: -1
                val newest = s.segments.keys.maxOrNull() ?: -1
                StubResponse.json(200, s.segments.keys.sorted().filter { it > after }.joinToString(",", "[", "]") {
                    """{"segmentIndex":$it,"text":"${s.line(it)}","final":${s.ended || it < newest}}"""
                })
            }
            "/end" -> {
                if (!s.ended) {
                    s.segmentCount = Regex("\"segmentCount\"\\s*:\\s*(\\d+)").find(req.text)?.groupValues?.get(1)?.toInt()
                    s.ended = true
                    s.endedAt = System.currentTimeMillis()
                    val audio = s.segments.keys.sorted().flatMap { s.segments[it]!!.toList() }.toByteArray()
                    val recording = StubRecording(s.id, account, "${s.id}.m4a", audio)
                    StubRecordings.add(recording)
                    StubRecordings.finish(recording, s.lines(), if (audio.isEmpty()) "decode_error" else null)
                }
                StubResponse.json(200, """{"recordingId":"${s.id}","segmentCount":${s.segmentCount ?: 0},"missingSegments":${s.missing()},"summaryStatus":"${summaryStatus(s)}"}""")
            }
            "/summary" -> summary(s)
            else -> StubResponse.json(200, """{"status":"${if (s.ended) "ended" else "live"}","received":${s.segments.keys.sorted()},"segmentCount":${s.segmentCount},"missingSegments":${if (s.ended) s.missing() else "[]"},"summaryStatus":"${summaryStatus(s)}","expiresAt":"${Instant.ofEpochMilli(s.expiresAt)}"}""")
        }
    }

    private fun summaryStatus(s: Session): String = when {
        !s.ended || s.segments.isEmpty() -> "none"
        summaryMillis < 0 -> "failed"
        System.currentTimeMillis() - s.endedAt >= summaryMillis -> "done"
        else -> "pending"
    }

    /** Summary: the count and length of the lines; one action item per line that has the largest level. */
    private fun summary(s: Session): StubResponse {
        val status = summaryStatus(s)
        if (status != "done") return StubResponse.json(200, """{"status":"$status"}""")
        val lines = s.lines()
        val loudest = lines.maxByOrNull { it.substringAfter("level ").substringBefore(',').toInt() }
        val items = listOfNotNull(loudest, lines.last()).distinct().joinToString(",") {
            """{"text":"Follow up on ${it.substringBefore(':')}","owner":"${s.account}","due":"${Instant.ofEpochMilli(s.endedAt + 86_400_000L).toString().take(10)}"}"""
        }
        return StubResponse.json(200, """{"status":"done","summary":"${lines.size} segments, ${lines.sumOf { it.length }} characters of transcript","actionItems":[$items]}""")
    }

    /** Forgets every session and restores the settings. */
    fun reset() {
        sessions.clear()
        segmentSeconds = 10; sessionMillis = 4 * 3_600_000L; summaryMillis = 0L
        failStatus = 0; failCode = null; failTimes = Int.MAX_VALUE
    }
}
