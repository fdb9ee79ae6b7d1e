/*
 * Carries session data that is decoded with kotlinx.serialization.
 */
package com.dalvitro.evovoice.live

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, decoding still succeeds when any field is missing.
 */
@Serializable
internal data class SessionDto(
    val sessionId: String = "",
    val segmentSeconds: Int = 0,
    val chunkSeconds: Int = 0,
    val expiresAt: String? = null,
)
