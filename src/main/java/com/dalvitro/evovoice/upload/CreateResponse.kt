/*
 * Serializable ids plus chunk size and count; absent fields decode as empty or zero.
 */
package com.dalvitro.evovoice.upload

import kotlinx.serialization.Serializable

@Serializable
data class CreateResponse(
    val uploadId: String = "",
    val recordingId: String = "",
    val chunkSize: Long = 0,
    val chunkCount: Int = 0,
)
