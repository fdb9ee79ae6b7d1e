/*
 * Stand-in (not the real server) for the Evo voice API at https://api.example: uploads, recording
 * status, recordings, transcripts, notices, consents and feedback reports (JSON-RPC bug_report at
 * /mcp/bugs), per account (StubAuth.account; 401 without one). Register it with register().
 *
 * Speech recognition cannot be had here, so a transcript is a plain stand-in built from the
 * uploaded file itself: one segment per 16 KiB of it, timed by the file's real length where StubMedia
 * reads one (a 16-bit PCM WAV, an MPEG-4), else by its size at 64 kbit/s (the rate the app records
 * at), each segment's speaker and text derived from its own bytes. It is never speech-to-text.
 *
 * Paths (the app's own):
 *   POST   /api/voice/uploads                      {fileName,size,speakerCount?} -> {uploadId,recordingId,chunkSize,chunkCount}
 *   PUT    /api/voice/uploads/{id}/chunks/{index}  raw bytes -> {received}
 *   GET    /api/voice/uploads/{id}                 {uploadId,status,size,chunkSize,chunkCount,received}
 *   POST   /api/voice/uploads/{id}/complete        -> {recordingId,status}; 409 incomplete
 *   GET    /api/voice/recordings/{id}              {recordingId,status,errorCode?}: queued, transcribing, done over time
 *   GET    /api/voice/recordings?limit=N           {recordings:[…]}
 *   DELETE /api/voice/recordings/{id}
 *   GET    /api/voice/recordings/{id}/transcript   409 transcript_not_ready until done
 *   GET    /api/voice/notices?limit=N, GET /api/voice/notices/unread-count,
 *   POST   /api/voice/notices/{id}/read, POST /api/voice/notices/read-all
 *   POST   /api/voice/consents {version,acceptedAt}, POST /api/voice/consents/withdraw {version},
 *   GET    /api/voice/consents
 *   POST   /mcp/bugs                               JSON-RPC tools/call bug_report
 */
package com.dalvitro.evovoice.stubs

import java.security.MessageDigest
import java.time.Instant
import java.util.Timer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.timerTask
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

object StubVoiceApi {
    /** When set, each recording that finishes fails with this error code. */
    @Volatile var failWith: String? = null
    /** The chunk size handed out with each new upload. */
    @Volatile var chunkSize: Long = 64 * 1024
    /** Feedback reports each account may send per minute; more are answered rate_limited. */
    @Volatile var feedbackPerMinute: Int = 5
    /** Milliseconds a transcription step takes (queued, then transcribing, then the end) after an upload completes. */
    @Volatile var stepMillis: Long = 3_000

    private class Upload(val id: String, val account: String, val fileName: String, val size: Long,
                         val chunkSize: Long, val chunkCount: Int, val speakers: Int) {
        val chunks = ConcurrentHashMap<Int, ByteArray>()
        @Volatile var status = "uploading"
    }
    private class Notice(val recording: StubRecording, val at: Instant) { @Volatile var read = false }
    private class Consents { val versions = ConcurrentHashMap<Int, String>(); @Volatile var status = "none"; @Volatile var at: String? = null }

    private val ids = AtomicInteger()
    private val uploads = ConcurrentHashMap<String, Upload>()
    private val transcriber = Timer("stub-transcriber", true)
    private val notices = ConcurrentHashMap<String, Notice>()
    private val consents = ConcurrentHashMap<String, Consents>()
    /** The bug_report arguments each account sent. */
    val reports = CopyOnWriteArrayList<Pair<String, JsonObject>>()
    private val reportTimes = ConcurrentHashMap<String, MutableList<Long>>()
    private var registered = false

    @Synchronized
    fun register() {
        if (registered) return
        registered = true
        StubRecordings.finished += { rec -> notices[rec.id] = Notice(rec, Instant.now()) }
        StubServer.register(StubRoute { handle(it) })
    }

    private val json = Json { ignoreUnknownKeys = true }
    private fun ok(body: JsonObject) = StubResponse.json(200, body.toString())
    private fun err(status: Int, code: String) = StubResponse.json(status, """{"error":"$code"}""")
    private fun body(r: StubRequest): JsonObject? = runCatching { json.parseToJsonElement(r.text).jsonObject }.getOrNull()
    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.int(k: String) = (this[k] as? JsonPrimitive)?.intOrNull

    private fun handle(r: StubRequest): StubResponse? {
        if (r.host != "api.example") return null
        val seg = r.path.removePrefix("/").split('/')
        val area = if (r.path == "/mcp/bugs") "bugs" else seg.takeIf { it.size >= 3 && it[0] == "api" && it[1] == "voice" }?.get(2)
        if (area !in setOf("bugs", "uploads", "recordings", "notices", "consents")) return null
        val account = StubAuth.account(r)
            ?: return StubResponse(401, """{"error":"unauthorized"}""".toByteArray(), headers = mapOf("WWW-Authenticate" to "Bearer"))
        StubRecordings.of(account).forEach(::advance)
        return when (area) {
            "bugs" -> if (r.method == "POST") feedback(account, r) else err(405, "method_not_allowed")
            "uploads" -> uploads(account, r, seg.drop(3))
            "recordings" -> recordings(account, r, seg.drop(3))
            "notices" -> notices(account, r, seg.drop(3))
            else -> consents(account, r, seg.drop(3))
        }
    }

    // ── uploads ──

    private fun uploads(account: String, r: StubRequest, rest: List<String>): StubResponse {
        if (rest.isEmpty() && r.method == "POST") return create(account, r)
        val up = rest.firstOrNull()?.let { uploads[it] }?.takeIf { it.account == account } ?: return err(404, "not_found")
        return when {
            rest.size == 1 && r.method == "GET" -> ok(status(up))
            rest.size == 3 && rest[1] == "chunks" && r.method == "PUT" -> {
                if (up.status != "uploading") return err(409, "not_uploading")
                val index = rest[2].toIntOrNull()?.takeIf { it in 0 until up.chunkCount } ?: return err(400, "invalid_input")
                val expected = minOf(up.chunkSize, up.size - index * up.chunkSize)
                if (r.body.size.toLong() != expected) return err(400, "invalid_input")
                up.chunks[index] = r.body
                ok(buildJsonObject { putJsonArray("received") { up.chunks.keys.sorted().forEach { add(JsonPrimitive(it)) } } })
            }
            rest.size == 2 && rest[1] == "complete" && r.method == "POST" -> {
                if (up.status != "uploading") return ok(buildJsonObject { put("recordingId", up.id); put("status", up.status) })
                if (up.chunks.size != up.chunkCount) return err(409, "incomplete")
                val audio = (0 until up.chunkCount).fold(ByteArray(0)) { acc, i -> acc + up.chunks.getValue(i) }
                up.chunks.clear()
                up.status = "queued"
                val rec = StubRecording(up.id, account, up.fileName, audio)
                speakersOf[up.id] = up.speakers
                StubRecordings.add(rec)
                // The server transcribes on its own: each step ends after its time, whether or not anyone asks.
                listOf(stepMillis, 2 * stepMillis).forEach { transcriber.schedule(timerTask { advance(rec) }, it) }
                ok(buildJsonObject { put("recordingId", up.id); put("status", "queued") })
            }
            else -> err(405, "method_not_allowed")
        }
    }

    private val speakersOf = ConcurrentHashMap<String, Int>()

    private fun create(account: String, r: StubRequest): StubResponse {
        if (consents[account]?.status == "withdrawn") return err(403, "consent_withdrawn")
        val b = body(r) ?: return err(400, "invalid_input")
        val name = b.str("fileName")?.takeIf { it.isNotBlank() } ?: return err(400, "invalid_input")
        val size = (b["size"] as? JsonPrimitive)?.longOrNull?.takeIf { it > 0 } ?: return err(400, "invalid_input")
        if (size > 512L * 1024 * 1024) return err(413, "file_too_large")
        if (name.substringAfterLast('.', "").lowercase() !in setOf("wav", "mp3", "m4a", "ogg", "flac", "webm")) {
            return err(415, "unsupported_format")
        }
        val speakers = if (b["speakerCount"] == null) 2 else b.int("speakerCount")?.takeIf { it in 1..20 }
            ?: return err(400, "invalid_speaker_count")
        val cs = chunkSize
        val up = Upload("up-${ids.incrementAndGet()}", account, name, size, cs, ((size + cs - 1) / cs).toInt(), speakers)
        uploads[up.id] = up
        return ok(buildJsonObject {
            put("uploadId", up.id); put("recordingId", up.id); put("chunkSize", cs); put("chunkCount", up.chunkCount)
        })
    }

    private fun status(up: Upload) = buildJsonObject {
        put("uploadId", up.id); put("status", StubRecordings.get(up.account, up.id)?.status ?: up.status)
        put("size", up.size); put("chunkSize", up.chunkSize); put("chunkCount", up.chunkCount)
        putJsonArray("received") { up.chunks.keys.sorted().forEach { add(JsonPrimitive(it)) } }
    }

    // ── recordings and transcripts ──

    private fun recordings(account: String, r: StubRequest, rest: List<String>): StubResponse {
        if (rest.isEmpty() && r.method == "GET") {
            val limit = r.query["limit"]?.toIntOrNull()?.coerceIn(1, 200) ?: 200
            val list = StubRecordings.of(account).sortedByDescending { it.createdAt }.take(limit)
            return ok(buildJsonObject { put("recordings", JsonArray(list.map { item(it, "createdAt", it.createdAt) })) })
        }
        val rec = StubRecordings.get(account, rest.first()) ?: return err(404, "not_found")
        return when {
            rest.size == 1 && r.method == "GET" -> ok(item(rec))
            rest.size == 1 && r.method == "DELETE" -> {
                StubRecordings.remove(account, rec.id); notices.remove(rec.id)
                StubResponse(204)
            }
            rest.size == 2 && rest[1] == "transcript" && r.method == "GET" -> when (rec.status) {
                "done" -> ok(transcript(rec))
                "failed" -> err(404, "not_found")
                else -> err(409, "transcript_not_ready")
            }
            else -> err(405, "method_not_allowed")
        }
    }

    /** Puts a recording where the time since its upload completed puts it: queued, then transcribing, then its end. */
    @Synchronized
    private fun advance(rec: StubRecording) {
        if (rec.status != "queued" && rec.status != "transcribing") return
        val elapsed = System.currentTimeMillis() - rec.createdAt
        when {
            elapsed >= 2 * stepMillis -> {
                val code = failWith
                StubRecordings.finish(rec, if (code == null) segments(rec).map { it.third } else emptyList(), code)
            }
            elapsed >= stepMillis -> rec.status = "transcribing"
        }
    }

    private fun item(rec: StubRecording, timeKey: String? = null, millis: Long = 0) = buildJsonObject {
        put("recordingId", rec.id); put("fileName", rec.fileName); put("status", rec.status)
        rec.errorCode?.let { put("errorCode", it) }
        if (timeKey != null) put(timeKey, Instant.ofEpochMilli(millis).toString())
    }

    private const val BYTES_PER_SEC = 8_000.0
    private const val SEGMENT_BYTES = 16 * 1024
    private val secondsOf = ConcurrentHashMap<String, Double>()

    /** A recording's length in seconds: the file's own where StubMedia reads it, else by its size. */
    private fun seconds(rec: StubRecording) =
        secondsOf.getOrPut(rec.id) { StubMedia.lengthMs(rec.audio)?.div(1000.0) ?: (rec.audio.size / BYTES_PER_SEC) }

    /** Where the stand-in transcript's segment [index] of [rec] starts, in seconds. */
    fun segmentStart(rec: StubRecording, index: Int) = at(rec, index * SEGMENT_BYTES)

    /** The time of a byte of the recording, its bytes spread evenly over its length. */
    private fun at(rec: StubRecording, byte: Int) = byte * seconds(rec) / rec.audio.size

    /** (start byte, speaker, text) of each stand-in segment, derived from the audio bytes. */
    private fun segments(rec: StubRecording): List<Triple<Int, String, String>> {
        val speakers = speakersOf[rec.id] ?: 2
        return (rec.audio.indices step SEGMENT_BYTES).mapIndexed { i, from ->
            val part = rec.audio.copyOfRange(from, minOf(rec.audio.size, from + SEGMENT_BYTES))
            val digest = MessageDigest.getInstance("SHA-256").digest(part)
            val speaker = "SPEAKER_${(digest[0].toInt() and 0xff) % speakers + 1}"
            val hex = digest.take(4).joinToString("") { "%02x".format(it) }
            Triple(from, speaker, "Segment ${i + 1}: bytes $from-${from + part.size - 1}, sha-256 $hex")
        }
    }

    private fun transcript(rec: StubRecording) = buildJsonObject {
        val segs = segments(rec)
        put("language", "und")
        put("duration", seconds(rec))
        put("speakerCount", segs.map { it.second }.distinct().size)
        put("segments", buildJsonArray {
            segs.forEachIndexed { i, (from, speaker, _) ->
                add(buildJsonObject {
                    put("start", at(rec, from))
                    put("end", at(rec, minOf(rec.audio.size, from + SEGMENT_BYTES)))
                    put("speaker", speaker)
                    put("text", rec.lines.getOrElse(i) { "" })
                })
            }
        })
    }

    // ── notices ──

    private fun notices(account: String, r: StubRequest, rest: List<String>): StubResponse {
        val mine = notices.values.filter { it.recording.account == account }
        return when {
            rest.isEmpty() && r.method == "GET" -> {
                val limit = r.query["limit"]?.toIntOrNull()?.coerceIn(1, 200) ?: 200
                val items = mine.sortedByDescending { it.at }.take(limit).map { n ->
                    JsonObject(item(n.recording, "noticeAt", n.at.toEpochMilli()) +
                        ("noticeState" to JsonPrimitive(if (n.read) "read" else "unread")))
                }
                ok(buildJsonObject { put("items", JsonArray(items)) })
            }
            rest == listOf("unread-count") && r.method == "GET" -> ok(buildJsonObject { put("unread", mine.count { !it.read }) })
            rest == listOf("read-all") && r.method == "POST" ->
                ok(buildJsonObject { put("updated", mine.count { !it.read }.also { mine.forEach { n -> n.read = true } }) })
            rest.size == 2 && rest[1] == "read" && r.method == "POST" -> {
                val n = mine.firstOrNull { it.recording.id == rest[0] } ?: return err(404, "not_found")
                n.read = true
                StubResponse(204)
            }
            else -> err(405, "method_not_allowed")
        }
    }

    // ── consents ──

    private fun consents(account: String, r: StubRequest, rest: List<String>): StubResponse {
        val c = consents.getOrPut(account) { Consents() }
        if (rest.isEmpty() && r.method == "GET") {
            return ok(buildJsonObject {
                put("consents", JsonArray(c.versions.toSortedMap().map { (v, at) ->
                    buildJsonObject { put("version", v); put("acceptedAt", at) }
                }))
                put("status", c.status)
                c.at?.let { put("statusAt", it) }
            })
        }
        if (r.method != "POST" || rest.size > 1 || (rest.size == 1 && rest[0] != "withdraw")) return err(405, "method_not_allowed")
        val version = body(r)?.int("version")?.takeIf { it > 0 } ?: return err(400, "invalid_input")
        val now = Instant.now().toString()
        if (rest.isEmpty()) {
            c.versions[version] = body(r)?.str("acceptedAt") ?: now
            c.status = "agreed"
        } else {
            c.versions.remove(version)
            c.status = "withdrawn"
        }
        c.at = now
        return StubResponse(204)
    }

    // ── feedback ──

    private fun feedback(account: String, r: StubRequest): StubResponse {
        val call = body(r)
        val params = call?.get("params") as? JsonObject
        val args = params?.get("arguments") as? JsonObject
        if (call == null || params == null || args == null ||
            call.str("method") != "tools/call" || params.str("name") != "bug_report" ||
            args.str("kind") !in setOf("bug", "improvement") || args.str("title").isNullOrBlank() ||
            args.str("body").isNullOrBlank() || args.str("body")!!.length > 16_384) {
            return ok(buildJsonObject {
                put("jsonrpc", "2.0"); put("id", call?.get("id") ?: JsonPrimitive(0))
                put("error", buildJsonObject { put("code", -32602); put("message", "invalid params") })
            })
        }
        val now = System.currentTimeMillis()
        val times = reportTimes.getOrPut(account) { CopyOnWriteArrayList() }
        times.removeAll { now - it >= 60_000 }
        val limited = times.size >= feedbackPerMinute
        val text = if (limited) """{"error":"rate_limited"}""" else {
            times += now
            reports += account to args
            """{"id":"fb-${reports.size}"}"""
        }
        return ok(buildJsonObject {
            put("jsonrpc", "2.0"); put("id", call["id"]!!)
            put("result", buildJsonObject {
                putJsonArray("content") { add(buildJsonObject { put("type", "text"); put("text", text) }) }
                if (limited) put("isError", true)
            })
        })
    }
}
