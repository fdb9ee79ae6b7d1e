/*
 * Serializable recording entry in which every field has a default, so keys absent from the input
 * still decode.
 */
package com.dalvitro.evovoice.notice

import kotlinx.serialization.Serializable

@Serializable
internal data class RecordingItemDto(
    val recordingId: String = "",
    val fileName: String = "",
    val status: String = "",
    val errorCode: String? = null,
    val createdAt: String? = null,
    val durationSec: Double? = null,
)
