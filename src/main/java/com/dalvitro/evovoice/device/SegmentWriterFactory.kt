package com.dalvitro.evovoice.device

import java.io.File
import java.io.IOException

/** Opens a segment writer aimed at [target]. */
fun interface SegmentWriterFactory {
    /**
     * Signals failure by throwing, never by returning null. rate is the PCM sample rate in Hz.
     */
    @Throws(IOException::class)
    fun open(target: File, rate: Int): SegmentWriter
}
