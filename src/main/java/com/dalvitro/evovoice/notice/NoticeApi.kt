package com.dalvitro.evovoice.notice

import com.dalvitro.evovoice.upload.UploadError
import com.dalvitro.evovoice.upload.VoiceCaller
import java.time.Instant
import kotlinx.serialization.json.Json

/**
 * EvoVoice 알림함·녹음 목록 API 클라이언트.
 *
 *   GET    /api/voice/notices?limit=N              알림 목록
 *   GET    /api/voice/notices/unread-count         배지 카운트 {unread: N}
 *   POST   /api/voice/notices/{id}/read            읽음 처리
 *   POST   /api/voice/notices/read-all             전체 읽음 → {updated}
 *   GET    /api/voice/recordings?limit=N           녹음 목록
 *   DELETE /api/voice/recordings/{id}              녹음 삭제
 *   GET    /api/voice/recordings/{id}/transcript   전사 결과
 *
 * 전송은 VoiceCaller.call. recordingId는 경로에 싣기 전에 클라에서 형식을 검증한다
 * (^[A-Za-z0-9._-]{1,128}$).
 */
class NoticeApi(
    private val caller: VoiceCaller,
) : NoticeSource, RecordingSource {

    private val json = Json { ignoreUnknownKeys = true }

    override fun listRecordings(limit: Int): ApiResult<List<RecordingItem>> =
        get("/api/voice/recordings?limit=${limit.coerceIn(1, 200)}") { body ->
            json.decodeFromString<RecordingListDto>(body).recordings
                .filter { isSafeId(it.recordingId) }
                .map { dto ->
                    RecordingItem(
                        recordingId = dto.recordingId,
                        fileName = dto.fileName,
                        status = dto.status,
                        errorCode = dto.errorCode,
                        // 파싱 실패 = null
                        createdAtMillis = parseInstant(dto.createdAt),
                        durationSec = dto.durationSec?.takeIf { it > 0.0 },
                    )
                }
        }

    override fun deleteRecording(recordingId: String): ApiResult<Unit> =
        if (!isSafeId(recordingId)) ApiResult.Err(UploadError.UNKNOWN)
        else when (val r = caller.call("DELETE", "/api/voice/recordings/$recordingId", null, null)) {
            is VoiceCaller.Reply.Err -> ApiResult.Err(r.error)
            is VoiceCaller.Reply.Ok -> ApiResult.Ok(Unit)
        }

    override fun list(limit: Int): ApiResult<List<Notice>> =
        get("/api/voice/notices?limit=${limit.coerceIn(1, 200)}") { body ->
            json.decodeFromString<NoticeListDto>(body).items
                // recordingId가 아닌 값은 라우트 경로에 못 실음 → 그 행만 버린다.
                .filter { isSafeId(it.recordingId) }
                .map { dto ->
                    Notice(
                        recordingId = dto.recordingId,
                        fileName = dto.fileName,
                        status = dto.status,
                        errorCode = dto.errorCode,
                        noticeState = if (dto.noticeState == "unread") NoticeState.UNREAD
                        else NoticeState.READ,
                        // 파싱 실패 = null → 시각 미표시 (행 위치는 서버 정렬 그대로).
                        noticeAtMillis = parseInstant(dto.noticeAt),
                    )
                }
        }

    override fun unreadCount(): ApiResult<Int> =
        get("/api/voice/notices/unread-count") { body ->
            json.decodeFromString<UnreadDto>(body).unread.coerceAtLeast(0)
        }

    override fun markRead(recordingId: String): ApiResult<Unit> =
        if (!isSafeId(recordingId)) ApiResult.Err(UploadError.UNKNOWN)
        else when (val r = caller.call("POST", "/api/voice/notices/$recordingId/read", null, null)) {
            is VoiceCaller.Reply.Err -> ApiResult.Err(r.error)
            is VoiceCaller.Reply.Ok -> ApiResult.Ok(Unit)
        }

    override fun markAllRead(): ApiResult<Int> =
        post("/api/voice/notices/read-all") { body ->
            json.decodeFromString<UpdatedDto>(body).updated.coerceAtLeast(0)
        }

    override fun transcript(recordingId: String): ApiResult<Transcript> =
        if (!isSafeId(recordingId)) ApiResult.Err(UploadError.UNKNOWN)
        else get("/api/voice/recordings/$recordingId/transcript") { body ->
            val dto = json.decodeFromString<TranscriptDto>(body)
            Transcript(
                language = dto.language,
                durationSec = dto.duration,
                speakerCount = dto.speakerCount,
                segments = dto.segments.map { s ->
                    Segment(
                        start = s.start,
                        end = s.end,
                        speaker = s.speaker,
                        text = s.text,
                    )
                },
            )
        }

    // ── 공통 ── 오류는 ApiResult.Err로 돌려준다.

    private fun <T> get(path: String, parse: (String) -> T): ApiResult<T> =
        request("GET", path, parse)

    private fun <T> post(path: String, parse: (String) -> T): ApiResult<T> =
        request("POST", path, parse)

    private fun <T> request(
        method: String,
        path: String,
        parse: (String) -> T,
    ): ApiResult<T> = when (val r = caller.call(method, path, null, null)) {
        is VoiceCaller.Reply.Err -> ApiResult.Err(r.error)
        is VoiceCaller.Reply.Ok -> try {
            ApiResult.Ok(parse(r.response.body))
        } catch (_: Exception) {
            // 응답 본문 파싱 불능 — UNKNOWN 오류로 강등.
            ApiResult.Err(UploadError.UNKNOWN)
        }
    }

    override fun toString(): String = "NoticeApi"

    companion object {
        /** 경로에 실을 수 있는 recordingId 형식. */
        private val SAFE_ID = Regex("[A-Za-z0-9._-]{1,128}")

        fun isSafeId(id: String): Boolean = id.matches(SAFE_ID)

        /** ISO-8601 시각 문자열 → epoch millis. 빈 값·실패=null. */
        fun parseInstant(text: String?): Long? =
            try {
                text?.takeIf { it.isNotBlank() }?.let { Instant.parse(it).toEpochMilli() }
            } catch (_: Exception) {
                null
            }
    }
}
