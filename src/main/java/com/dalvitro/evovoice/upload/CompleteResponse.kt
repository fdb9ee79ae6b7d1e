/*
 * Serializable recording id and status; absent fields decode as empty strings.
 */
package com.dalvitro.evovoice.upload

import kotlinx.serialization.Serializable

@Serializable
data class CompleteResponse(
    val recordingId: String = "",
    val status: String = "",
)
