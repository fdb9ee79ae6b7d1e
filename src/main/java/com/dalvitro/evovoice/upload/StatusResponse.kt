/*
 * Carries an upload's status fields, decoded with kotlinx.serialization.
 */
package com.dalvitro.evovoice.upload

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input decode as empty or zero.
 */
@Serializable
internal data class StatusResponse(
    val uploadId: String = "",
    val status: String = "",
    val size: Long = 0,
    val chunkSize: Long = 0,
    val chunkCount: Int = 0,
    val received: List<Int> = emptyList(),
)
