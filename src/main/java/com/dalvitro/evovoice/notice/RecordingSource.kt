/*
 * Lists recordings with a limit and deletes one by id, each result wrapped in ApiResult.
 */
package com.dalvitro.evovoice.notice

interface RecordingSource {
    fun listRecordings(limit: Int): ApiResult<List<RecordingItem>>
    fun deleteRecording(recordingId: String): ApiResult<Unit>
}
