/*
 * Wraps the Live Mode HTTP endpoints: start a session, upload audio segments, poll the transcript,
 * end the session, read its status and fetch the summary. Each public method checks its ids and
 * numbers first and returns INVALID_INPUT without any network call if they fail. Valid calls go
 * through request, which sends via the shared VoiceCaller and maps failures with LiveErrors using
 * the HTTP status recorded per thread in lastStatus. Each method's own parse lambda turns the
 * response body into a result, and any exception it throws becomes UNKNOWN. The sessionId that
 * start returns is the id every other method puts in its path.
 */
package com.dalvitro.evovoice.live

import com.dalvitro.evovoice.upload.VoiceCaller
import com.dalvitro.evovoice.upload.VoiceHttp
import java.io.IOException
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Evo Voice Live Mode 경량 HTTP 클라이언트.
 * 공통 [VoiceCaller]로 요청하고 실패는 [LiveError]로 매핑한다. toString에 토큰·본문을 남기지 않는다.
 */
class LiveApi(
    http: VoiceHttp,
    baseUrl: String,
    tokenProvider: () -> String?,
    reauth: () -> Boolean,
    sleeper: (Long) -> Unit = { Thread.sleep(it) },
    backoffMillis: List<Long> = listOf(1_000L, 2_000L, 4_000L),
) {
    // Extra fields in server JSON are ignored, but other decode errors still throw, and request
    // turns those into UNKNOWN.
    private val json = Json { ignoreUnknownKeys = true }

    /** 마지막 시도의 HTTP status — 오류 매핑용(IOException이면 0). */
    private val lastStatus = ThreadLocal.withInitial { 0 }
    // The http lambda records the status of every attempt, so after caller.call the slot holds the
    // last attempt's status. ThreadLocal keeps calls on different threads from reading each
    // other's status.
    private val caller =
        VoiceCaller(
            http = { req ->
                val response =
                    try {
                        http.send(req)
                    } catch (e: IOException) {
                        // A network failure sets the status to 0 so that a status left by an
                        // earlier attempt is not used for mapping. The exception is then rethrown
                        // to VoiceCaller.
                        lastStatus.set(0)
                        throw e
                    }
                lastStatus.set(response.status)
                response
            },
            baseUrl = baseUrl,
            tokenProvider = tokenProvider,
            reauth = reauth,
            sleeper = sleeper,
            backoffMillis = backoffMillis,
        )

    /**
     * 1. POST /api/voice/live. segmentSeconds가 0 이하이면 chunkSeconds를 사용한다.
     */
    fun start(consentVersion: Int? = null): LiveResult<LiveSession> {
        // A null consentVersion sends "{}", and a value of 3 sends {"consentVersion":3}.
        val body =
            buildJsonObject {
                if (consentVersion != null) {
                    put("consentVersion", consentVersion)
                }
            }.toString()
        return request(
            method = "POST",
            path = "/api/voice/live",
            contentType = JSON,
            body = body.toByteArray(Charsets.UTF_8),
        ) { raw ->
            val dto = json.decodeFromString<SessionDto>(raw)
            // Example: segmentSeconds 0 and chunkSeconds 10 give 10. If both are 0 or less, the
            // require below fails.
            val seconds = if (dto.segmentSeconds > 0) dto.segmentSeconds else dto.chunkSeconds
            // require throws, and request catches that as UNKNOWN, so a session with an unsafe id
            // or zero length never reaches the caller.
            require(isSafeId(dto.sessionId) && seconds > 0) { "bad session" }
            // A missing or unparseable expiresAt becomes null rather than failing the start.
            LiveSession(dto.sessionId, seconds, parseInstant(dto.expiresAt))
        }
    }

    /** 2. PUT /api/voice/live/{id}/segments/{seq} — body = 조각 bytes(audio/mp4). */
    fun uploadChunk(
        sessionId: String,
        seq: Int,
        bytes: ByteArray,
    ): LiveResult<Unit> {
        // 조각 크기 상한 4 MiB
        if (!isSafeId(sessionId) || !isSafeSeq(seq) || bytes.isEmpty() || bytes.size > LiveLimits.MAX_SEGMENT_BYTES) {
            // Nothing is sent when the id is unsafe, seq is outside 0..MAX_SEQ, or the segment is
            // empty or larger than MAX_SEGMENT_BYTES.
            return LiveResult.Err(LiveError.INVALID_INPUT)
        }
        // The empty parse lambda ignores the body, so any Ok reply becomes Ok(Unit).
        return request(
            method = "PUT",
            path = "/api/voice/live/$sessionId/segments/$seq",
            contentType = CHUNK_TYPE,
            body = bytes,
        ) { }
    }

    /** 3. GET /api/voice/live/{id}/transcript?after=N — 음수 segmentIndex는 거른다. */
    fun transcript(
        sessionId: String,
        after: Int? = null,
    ): LiveResult<List<LiveSegment>> {
        // after = 0 is allowed; only negative values are rejected.
        if (!isSafeId(sessionId) || (after != null && after < 0)) return LiveResult.Err(LiveError.INVALID_INPUT)
        // A null after omits the query, and after = 5 appends "?after=5".
        val q = if (after != null) "?after=$after" else ""
        return request(
            method = "GET",
            path = "/api/voice/live/$sessionId/transcript$q",
            contentType = null,
            body = null,
        ) { raw ->
            json.decodeFromString<List<SegmentDto>>(raw)
                .filter { it.segmentIndex >= 0 }
                .map { LiveSegment(it.segmentIndex, it.text, it.final) }
        }
    }

    /** 4. POST /api/voice/live/{id}/end — `{segmentCount}` 전송. 응답 파싱 실패 시 기본값을 쓴다. */
    fun end(
        sessionId: String,
        segmentCount: Int,
    ): LiveResult<LiveEnd> {
        if (!isSafeId(sessionId) || segmentCount < 0) return LiveResult.Err(LiveError.INVALID_INPUT)
        val body =
            buildJsonObject { put("segmentCount", segmentCount) }.toString()
        return request(
            method = "POST",
            path = "/api/voice/live/$sessionId/end",
            contentType = JSON,
            body = body.toByteArray(Charsets.UTF_8),
        ) { raw ->
            val dto =
                try {
                    // If the end response cannot be decoded, EndDto defaults are used, so a
                    // successful end is never reported as UNKNOWN because of its body.
                    json.decodeFromString<EndDto>(raw)
                } catch (e: Exception) {
                    EndDto()
                }
            // The server's recordingId is used only if it passes isSafeId; otherwise the session
            // id stands in for it.
            val id = dto.recordingId.takeIf { isSafeId(it) } ?: sessionId
            LiveEnd(
                recordingId = id,
                segmentCount = dto.segmentCount ?: segmentCount,
                missingSegments = dto.missingSegments,
                summaryStatus = parseStatus(dto.summaryStatus ?: "none"),
            )
        }
    }

    /**
     * 5. GET /api/voice/live/{id} — 세션 상태 읽기.
     */
    fun status(sessionId: String): LiveResult<LiveStatus> {
        if (!isSafeId(sessionId)) return LiveResult.Err(LiveError.INVALID_INPUT)
        return request(
            method = "GET",
            path = "/api/voice/live/$sessionId",
            contentType = null,
            body = null,
        ) { raw ->
            val dto = json.decodeFromString<StatusDto>(raw)
            // A blank status fails require and comes back as UNKNOWN.
            require(dto.status.isNotBlank()) { "bad status" }
            // received drops negative values, removes duplicates and sorts, so [3, -1, 1, 3]
            // becomes [1, 3].
            LiveStatus(
                status = dto.status,
                received = dto.received.filter { it >= 0 }.distinct().sorted(),
                segmentCount = dto.segmentCount,
                missingSegments = dto.missingSegments,
                summaryStatus = parseStatus(dto.summaryStatus ?: "none"),
                expiresAt = parseInstant(dto.expiresAt),
            )
        }
    }

    /** 6. GET /api/voice/live/{id}/summary — 요약과 액션아이템. */
    fun summary(sessionId: String): LiveResult<LiveSummary> {
        if (!isSafeId(sessionId)) return LiveResult.Err(LiveError.INVALID_INPUT)
        return request(
            method = "GET",
            path = "/api/voice/live/$sessionId/summary",
            contentType = null,
            body = null,
        ) { raw ->
            val dto = json.decodeFromString<SummaryDto>(raw)
            // Action items with blank text are dropped.
            LiveSummary(
                status = parseStatus(dto.status),
                summary = dto.summary,
                actionItems =
                    dto.actionItems.filter { it.text.isNotBlank() }.map {
                        ActionItem(it.text, it.owner, it.due)
                    },
            )
        }
    }

    private fun <T> request(
        method: String,
        path: String,
        contentType: String?,
        body: ByteArray?,
        parse: (String) -> T,
    ): LiveResult<T> {
        // The status is reset to 0 before the call, so if no attempt stores a status, mapping sees
        // 0 and not a value from an earlier request on this thread.
        lastStatus.set(0)
        return when (val r = caller.call(method, path, contentType, body)) {
            is VoiceCaller.Reply.Err ->
                LiveResult.Err(LiveErrors.map(r.error, lastStatus.get(), r.errorCode))
            is VoiceCaller.Reply.Ok ->
                try {
                    // Only Ok bodies are parsed. An exception from the parse lambda, including a
                    // failed require, gives UNKNOWN.
                    LiveResult.Ok(parse(r.response.body))
                } catch (e: Exception) {
                    LiveResult.Err(LiveError.UNKNOWN)
                }
        }
    }

    /** 토큰·본문 유출 방지 — 내용 없이 클래스명만. */
    override fun toString(): String = "LiveApi"

    // isSafeId, isSafeSeq, parseStatus and parseInstant are public, so other code can apply the
    // same checks.
    companion object {
        private const val JSON = "application/json"

        /** segment 업로드 MIME. */
        const val CHUNK_TYPE = "audio/mp4"

        /** seq 상한(포함). */
        const val MAX_SEQ = 99_999

        /**
         * Matches 1 to 128 characters, and the first may not be a dot. Combined with the ".."
         * check, "a.b" passes, while "a..b" and ".a" are rejected.
         */
        private val SAFE_ID = Regex("[A-Za-z0-9_-][A-Za-z0-9._-]{0,127}")

        /** 경로에 넣어도 안전한 id인지 확인한다. */
        fun isSafeId(id: String): Boolean = SAFE_ID.matches(id) && !id.contains("..")

        /** 경로 삽입 방지: 0..MAX_SEQ 정수만. */
        fun isSafeSeq(seq: Int): Boolean = seq in 0..MAX_SEQ

        /**
         * 알 수 없는 summaryStatus는 FAILED가 아니라 PENDING으로 매핑한다.
         */
        fun parseStatus(raw: String?): SummaryStatus = when (raw) {
            "failed" -> SummaryStatus.FAILED
            "done" -> SummaryStatus.DONE
            "none" -> SummaryStatus.NONE
            else -> SummaryStatus.PENDING
        }

        /** ISO-8601 → epoch millis, 실패 시 null. */
        fun parseInstant(raw: String?): Long? =
            raw?.let {
                try {
                    // A string that Instant.parse rejects yields null, and so does null input,
                    // which is never parsed.
                    Instant.parse(it).toEpochMilli()
                } catch (e: Exception) {
                    null
                }
            }
    }
}
