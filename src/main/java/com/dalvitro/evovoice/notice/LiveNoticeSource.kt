package com.dalvitro.evovoice.notice

import com.dalvitro.evovoice.upload.UploadError
import com.dalvitro.evovoice.upload.VoiceCaller

/**
 * Builds a [NoticeApi] for each call from the current caller. With no caller (signed out) every
 * call fails as UNAUTHORIZED without reaching the API.
 */
class LiveNoticeSource(
    private val callerProvider: () -> VoiceCaller?,
) : NoticeSource, RecordingSource {

    private fun <T> withApi(block: (NoticeApi) -> ApiResult<T>): ApiResult<T> {
        val caller = callerProvider() ?: return ApiResult.Err(UploadError.UNAUTHORIZED)
        return block(NoticeApi(caller))
    }

    override fun list(limit: Int) = withApi { it.list(limit) }
    override fun unreadCount() = withApi { it.unreadCount() }
    override fun markRead(recordingId: String) = withApi { it.markRead(recordingId) }
    override fun markAllRead() = withApi { it.markAllRead() }
    override fun transcript(recordingId: String) = withApi { it.transcript(recordingId) }
    override fun listRecordings(limit: Int) = withApi { it.listRecordings(limit) }
    override fun deleteRecording(recordingId: String) = withApi { it.deleteRecording(recordingId) }

    override fun toString(): String = "LiveNoticeSource"
}
