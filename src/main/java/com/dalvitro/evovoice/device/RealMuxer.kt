/*
 * Forwards each MuxerPort call unchanged to a wrapped MediaMuxer, letting SegmentEncoder drive a
 * real MP4 writer through its seam.
 */
package com.dalvitro.evovoice.device

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import java.nio.ByteBuffer

/** Real-device [MuxerPort]. Thin delegation over the MP4 writer the encoder owns. */
internal class RealMuxer(private val muxer: MediaMuxer) : MuxerPort {
    /**
     * The returned index identifies the track in later writeSampleData calls.
     */
    override fun addTrack(format: MediaFormat): Int = muxer.addTrack(format)
    override fun start() = muxer.start()
    override fun writeSampleData(track: Int, data: ByteBuffer, info: MediaCodec.BufferInfo) =
        muxer.writeSampleData(track, data, info)
    override fun stop() = muxer.stop()
    override fun release() = muxer.release()
}
