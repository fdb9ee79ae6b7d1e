package com.dalvitro.evovoice.notice

/** One row of the notices inbox: a recording that finished or failed. */
data class Notice(
    val recordingId: String,
    val fileName: String,
    val status: String,
    val errorCode: String?,
    val noticeState: NoticeState,
    val noticeAtMillis: Long?,
) {
    val isDone: Boolean get() = status == "done"
    val isFailed: Boolean get() = status == "failed"
}
