/*
 * Serializable list of recording items; a missing recordings field decodes as an empty list.
 */
package com.dalvitro.evovoice.notice

import kotlinx.serialization.Serializable

@Serializable
internal data class RecordingListDto(
    val recordings: List<RecordingItemDto> = emptyList()
)
