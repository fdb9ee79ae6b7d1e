package com.dalvitro.evovoice.notice

/** The notices side of the voice API: the inbox, its unread count, read state and transcripts. */
interface NoticeSource {
    fun list(limit: Int): ApiResult<List<Notice>>
    fun unreadCount(): ApiResult<Int>
    fun markRead(recordingId: String): ApiResult<Unit>
    /** Marks every notice read; the value is how many changed. */
    fun markAllRead(): ApiResult<Int>
    fun transcript(recordingId: String): ApiResult<Transcript>
}
