package com.dalvitro.evovoice.requirements

import kotlinx.serialization.Serializable

/** Evidence reference as it appears in the wire JSON. */
@Serializable
internal data class EvidenceDto(
    val recordingId: String = "",
    val at: String = "",
)
