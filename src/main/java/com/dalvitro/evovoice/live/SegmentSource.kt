package com.dalvitro.evovoice.live

import java.io.IOException

/**
 * Source of encoded segments by sequence number.
 */
interface SegmentSource {
    val count: Int

    /** The encoded segment; throws IOException when it is gone. */
    @Throws(IOException::class)
    fun read(seq: Int): ByteArray

    /**
     * After release, reading that seq may throw IOException.
     */
    fun release(seq: Int)
}
