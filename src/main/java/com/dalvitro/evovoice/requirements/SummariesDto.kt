package com.dalvitro.evovoice.requirements

import kotlinx.serialization.Serializable

/** Wire DTO for the set summaries list. */
@Serializable
internal data class SummariesDto(
    val sets: List<SummaryDto> = emptyList(),
)
