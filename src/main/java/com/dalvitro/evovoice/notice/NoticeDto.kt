package com.dalvitro.evovoice.notice

import kotlinx.serialization.Serializable

/**
 * 안내 딱지 DTO. 응답에 없는 필드는 기본값으로 채운다.
 */
@Serializable
internal data class NoticeDto(
    val recordingId: String = "",
    val fileName: String = "",
    val status: String = "",
    val errorCode: String? = null,
    val noticeState: String = "read",
    val noticeAt: String? = null,
)
