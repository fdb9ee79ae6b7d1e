/*
 * Serializable record of a recording id, a segment count, missing segment numbers and a summary
 * status.
 */
package com.dalvitro.evovoice.live

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so an absent key decodes to it; for example, a missing
 * missingSegments becomes an empty list.
 */
@Serializable
internal data class EndDto(
    val recordingId: String = "",
    val segmentCount: Int? = null,
    val missingSegments: List<Int> = emptyList(),
    val summaryStatus: String? = null,
)
