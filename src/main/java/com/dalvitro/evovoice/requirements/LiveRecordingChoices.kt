/*
 * Loads recordings from a RecordingSource and turns them into RecordingChoice items, keeping only
 * finished recordings whose ID passes NoticeApi.isSafeId. Upload errors are mapped onto
 * SetFailure: UNAUTHORIZED and OFFLINE keep their meaning, and any other error becomes SERVER.
 */
package com.dalvitro.evovoice.requirements

import com.dalvitro.evovoice.notice.ApiResult
import com.dalvitro.evovoice.notice.NoticeApi
import com.dalvitro.evovoice.notice.RecordingSource
import com.dalvitro.evovoice.upload.UploadError

class LiveRecordingChoices(
    private val source: RecordingSource,
    private val limit: Int = 200,
) : RecordingChoiceSource {
    override fun load(): SetResult<List<RecordingChoice>> {
        // Each load queries the source again. An empty list, or one where every recording is
        // filtered out, still yields Ok with an empty list rather than an error.
        return when (val r = source.listRecordings(limit)) {
            is ApiResult.Err -> SetResult.Err(
                when (r.error) {
                    UploadError.UNAUTHORIZED -> SetFailure.UNAUTHORIZED
                    UploadError.OFFLINE -> SetFailure.OFFLINE
                    else -> SetFailure.SERVER
                },
            )
            is ApiResult.Ok -> SetResult.Ok(
                r.value
                    // 완료되었고 ID 가 안전한 녹음만 선택지로 노출.
                    .filter { it.isDone && NoticeApi.isSafeId(it.recordingId) }
                    .map { dto ->
                        RecordingChoice(
                            recordingId = dto.recordingId,
                            fileName = dto.fileName,
                            createdAtMillis = dto.createdAtMillis,
                        )
                    },
            )
        }
    }

    override fun toString() = "LiveRecordingChoices"
}
