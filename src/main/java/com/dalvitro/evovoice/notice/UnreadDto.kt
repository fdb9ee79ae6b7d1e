package com.dalvitro.evovoice.notice

import kotlinx.serialization.Serializable

/** 未读总数 DTO —— 宽松解码（缺 `unread` 给 0）。 */
@Serializable
data class UnreadDto(
    val unread: Int = 0
)
