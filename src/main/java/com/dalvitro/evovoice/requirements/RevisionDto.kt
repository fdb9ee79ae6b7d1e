package com.dalvitro.evovoice.requirements

import kotlinx.serialization.Serializable

// Wire DTO for a revision.
@Serializable internal data class RevisionDto(val content: String = "", val evidence: EvidenceDto? = null)
