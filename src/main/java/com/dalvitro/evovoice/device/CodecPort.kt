/*
 * Declares the MediaCodec calls the segment encoder makes, so another implementation can stand in
 * for the platform codec. Input buffers are dequeued, filled and queued; output buffers are
 * dequeued, read and released.
 */
package com.dalvitro.evovoice.device

import android.media.MediaCodec
import android.media.MediaFormat
import java.nio.ByteBuffer

/** `android.media.MediaCodec` surface behind a seam, next to the MP4 writer seam ([MuxerPort]). */
interface CodecPort {
    fun dequeueInputBuffer(timeoutUs: Long): Int
    fun getInputBuffer(index: Int): ByteBuffer?
    fun queueInputBuffer(index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int)
    fun dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long): Int
    fun outputFormat(): MediaFormat
    fun getOutputBuffer(index: Int): ByteBuffer?
    fun releaseOutputBuffer(index: Int, render: Boolean)
    fun stop()
    fun release()
}
