package com.dalvitro.evovoice.requirements

import kotlinx.serialization.Serializable

/** Recording의 요구사항 링크 상태 DTO (읽기 전용). */
@Serializable
internal data class LinkDto(
    val recordingId: String = "",
    /** 링크 처리 상태 (pending/processing/done/failed). */
    val status: String? = null,
    /** 실패 시 사유(선택). */
    val error: String? = null,
)
