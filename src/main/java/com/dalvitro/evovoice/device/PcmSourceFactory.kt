/*
 * Sizes and opens PCM capture sources for a given sample rate.
 */
package com.dalvitro.evovoice.device

interface PcmSourceFactory {
    fun minBufferSize(rate: Int): Int
    fun open(rate: Int, bufferBytes: Int): PcmSource
}
