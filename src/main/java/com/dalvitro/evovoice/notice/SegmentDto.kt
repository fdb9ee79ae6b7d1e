/*
 * Serializable segment form where every field has a default, so absent keys decode as zero, null
 * or empty text.
 */
package com.dalvitro.evovoice.notice

import kotlinx.serialization.Serializable

@Serializable
internal data class SegmentDto(
    val start: Double = 0.0,
    val end: Double = 0.0,
    val speaker: String? = null,
    val text: String = ""
)
