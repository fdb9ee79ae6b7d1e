/*
 * Live session settings, and toString shows only chunkSeconds, leaving out sessionId and
 * expiresAt.
 */
package com.dalvitro.evovoice.live

data class LiveSession(
    val sessionId: String,
    val chunkSeconds: Int,
    val expiresAt: Long?,
) {
    override fun toString() = "LiveSession(chunkSeconds=$chunkSeconds)"
}
