/*
 * Answers the controller's status polls with a GET for one recording and turns the reply into a
 * StatusResult. An id rejected by NoticeApi.isSafeId, a caller error or a body that fails to
 * decode all come back as Err. The error is UNKNOWN unless the caller supplied its own.
 */
package com.dalvitro.evovoice.session

import com.dalvitro.evovoice.notice.NoticeApi
import com.dalvitro.evovoice.upload.UploadError
import com.dalvitro.evovoice.upload.VoiceCaller
import kotlinx.serialization.json.Json

/** Реализация [StatusSource] над [VoiceCaller]. */
class RecordingStatusApi(
    private val caller: VoiceCaller,
) : StatusSource {

    /**
     * Unknown keys in the body are skipped, so extra server fields do not make decoding fail.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override fun fetch(recordingId: String): StatusResult {
        // Защищаемся от испорченного id: path-traversal / '#'-суффикс иначе сменили бы эндпоинт.
        if (!NoticeApi.isSafeId(recordingId)) {
            return StatusResult.Err(UploadError.UNKNOWN)
        }
        return when (val r = caller.call(
            method = "GET",
            path = "/api/voice/recordings/$recordingId",
            null,
            null,
        )) {
            is VoiceCaller.Reply.Err -> StatusResult.Err(r.error)
            is VoiceCaller.Reply.Ok -> try {
                // Only status and errorCode from the decoded body reach the controller.
                val dto = json.decodeFromString(RecordingDto.serializer(), r.response.body)
                StatusResult.Ok(RemoteStatus(status = dto.status, errorCode = dto.errorCode))
            } catch (e: Exception) {
                StatusResult.Err(UploadError.UNKNOWN)
            }
        }
    }

    /** Без значений. */
    override fun toString(): String = "RecordingStatusApi"
}
