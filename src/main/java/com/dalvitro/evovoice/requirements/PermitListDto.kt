package com.dalvitro.evovoice.requirements

import kotlinx.serialization.Serializable

/**
 * Envelope for the permit list. An empty list is a valid "no permits" answer, not an error.
 */
@Serializable
internal data class PermitListDto(
    val requests: List<PermitDto> = emptyList(),
)
