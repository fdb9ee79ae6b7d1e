package com.dalvitro.evovoice.device

import android.media.MediaCodec
import android.media.MediaFormat
import java.nio.ByteBuffer

/** `android.media.MediaMuxer` surface behind a seam, next to the codec seam. */
interface MuxerPort {
    /**
     * Tracks must be added before start, and the returned index is the track that writeSampleData
     * takes.
     */
    fun addTrack(format: MediaFormat): Int
    fun start()
    fun writeSampleData(track: Int, data: ByteBuffer, info: MediaCodec.BufferInfo)
    fun stop()
    fun release()
}
