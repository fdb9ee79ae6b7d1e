/*
 * Serializable recording record; fields missing from input decode to their defaults.
 */
package com.dalvitro.evovoice.session

import kotlinx.serialization.Serializable

@Serializable
internal data class RecordingDto(
    val recordingId: String = "",
    val status: String = "",
    val errorCode: String? = null,
)
