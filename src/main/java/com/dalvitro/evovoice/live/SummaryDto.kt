/*
 * Serializable summary payload; every field has a default, so absent keys still decode.
 */
package com.dalvitro.evovoice.live

import kotlinx.serialization.Serializable

@Serializable
internal data class SummaryDto(
    val status: String = "",
    val summary: String? = null,
    val actionItems: List<ActionItemDto> = emptyList(),
)
