package com.dalvitro.evovoice.requirements

import kotlinx.serialization.Serializable

/** Wire form of one extracted item. */
@Serializable
internal data class ItemDto(
    val id: String = "",
    val content: String = "",
    val speaker: String? = null,
    val evidences: List<EvidenceDto> = emptyList(),
    val kind: String? = null,
    val state: String? = null,
    val openQuestion: String? = null,
    val priorityHint: String? = null,
    val revisionCandidate: RevisionDto? = null,
)
