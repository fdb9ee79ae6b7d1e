package com.dalvitro.evovoice.notice

import kotlinx.serialization.Serializable

/**
 * 转写 DTO —— 宽松解码（缺字段给默认），含转写分段 + 说话人数。
 */
@Serializable
internal data class TranscriptDto(
    val language: String = "",
    val duration: Double = 0.0,
    val speakerCount: Int = 0,
    val segments: List<SegmentDto> = emptyList()
)
