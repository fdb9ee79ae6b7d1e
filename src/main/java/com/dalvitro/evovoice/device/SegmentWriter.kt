package com.dalvitro.evovoice.device

import java.io.IOException

/**
 * Consumer of PCM for a single recording segment, implemented by [SegmentEncoder]
 * (the hardware-encoded `.m4a`).
 */
interface SegmentWriter {
    /** Encode [count] shorts starting at [offset]. Throws [IOException] on failure. */
    @Throws(IOException::class)
    fun write(pcm: ShortArray, offset: Int, count: Int)

    /** Close a complete file. true = valid file; false = nothing to keep (deleted). */
    fun finish(): Boolean

    /** Stop-path teardown: close and discard whatever was written. */
    fun abort()
}
