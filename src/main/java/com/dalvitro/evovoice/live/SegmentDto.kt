package com.dalvitro.evovoice.live

import kotlinx.serialization.Serializable

/** One segment as the server reports it. */
@Serializable
internal data class SegmentDto(
    val segmentIndex: Int = -1,
    val text: String = "",
    val `final`: Boolean = false,
)
