/*
 * Passes each port call straight to one platform MediaCodec with no added state, checks or
 * buffering. Argument and return values, including negative status indices from the dequeue calls,
 * reach the caller unchanged.
 */
package com.dalvitro.evovoice.device

import android.media.MediaCodec
import android.media.MediaFormat
import java.nio.ByteBuffer

/** Real-device [CodecPort]. Thin delegation over the AAC encoder the encoder owns. */
internal class RealCodec(private val codec: MediaCodec) : CodecPort {
    override fun dequeueInputBuffer(timeoutUs: Long): Int = codec.dequeueInputBuffer(timeoutUs)
    override fun getInputBuffer(index: Int): ByteBuffer? = codec.getInputBuffer(index)
    override fun queueInputBuffer(index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int) =
        codec.queueInputBuffer(index, offset, size, presentationTimeUs, flags)
    override fun dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long): Int =
        codec.dequeueOutputBuffer(info, timeoutUs)
    /**
     * Reads the codec's current output format property; MediaCodec only reports the encoder's
     * actual format once dequeueOutputBuffer has signalled INFO_OUTPUT_FORMAT_CHANGED.
     */
    override fun outputFormat(): MediaFormat = codec.outputFormat
    override fun getOutputBuffer(index: Int): ByteBuffer? = codec.getOutputBuffer(index)
    override fun releaseOutputBuffer(index: Int, render: Boolean) = codec.releaseOutputBuffer(index, render)
    override fun stop() = codec.stop()
    /**
     * Frees the platform codec; after this no call on this wrapper may reach it.
     */
    override fun release() = codec.release()
}
