package com.dalvitro.evovoice.device

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import com.dalvitro.evovoice.util.deleteQuietly
import java.io.File
import java.io.IOException
import java.nio.ByteOrder
import kotlin.math.min

/**
 * Encodes PCM chunks straight to a finished `.m4a` file via [MediaCodec] + [android.media.MediaMuxer]:
 * the disk never holds a whole recording in RAM, and the file is complete the moment [finish] returns.
 *
 * Codec, MP4 writer, and file are injected; [open] wires the real `audio/mp4a-latm`
 * (AAC-LC 32 kbps mono).
 */
class SegmentEncoder(
    private val codec: CodecPort,
    private val muxer: MuxerPort,
    private val target: File,
    private val sampleRate: Int,
) : SegmentWriter {

    /**
     * One BufferInfo is reused for every dequeueOutputBuffer call and is read only right after it
     * is filled.
     */
    private val info = MediaCodec.BufferInfo()
    /**
     * Stays -1 until the codec reports its output format; samples are written only once
     * muxerStarted is true.
     */
    private var track = -1
    private var muxerStarted = false
    private var samples = 0L
    /**
     * Set on teardown so that finish and abort release the codec and muxer once.
     */
    private var closed = false

    /** Samples handed to the codec so far; also drives the input timestamp. */
    val written: Long get() = samples

    /** Encode [count] shorts starting at [offset] - may span several input buffers. */
    @Throws(IOException::class)
    override fun write(pcm: ShortArray, offset: Int, count: Int) {
        var consumed = 0
        var stalls = 0
        while (consumed < count) {
            try {
                val slot = codec.dequeueInputBuffer(TIMEOUT_US)
                // No free input slot: drain output to make room, then retry. The counter resets
                // after each slot obtained, so MAX_STALLS counts consecutive misses.
                if (slot < 0) {
                    drain(endOfStream = false)
                    // A stuck codec (output never draining) must fail the write, not spin forever.
                    if (++stalls > MAX_STALLS) throw IOException("encoder stalled")
                    continue
                }
                stalls = 0
                val buffer = codec.getInputBuffer(slot) ?: throw IOException("no input buffer")
                buffer.clear()
                // buffer.capacity()/2 shorts exactly fill its byte capacity; the rest goes into the next slot.
                val n = min(count - consumed, buffer.capacity() / 2)
                // Native byte order matches how the codec reads raw 16-bit PCM; put starts at
                // position 0 after clear().
                buffer.order(ByteOrder.nativeOrder()).asShortBuffer().put(pcm, offset + consumed, n)
                // Timestamp in microseconds of the chunk's first sample, taken before samples
                // advances. At 16000 Hz, 8000 samples gives 500000 us.
                codec.queueInputBuffer(slot, 0, n * 2, samples * 1_000_000L / sampleRate, 0)
                samples += n
                consumed += n
                drain(endOfStream = false)
            } catch (error: RuntimeException) {
                // Codec and muxer errors are unchecked, so they are wrapped to match the
                // IOException the interface declares.
                throw IOException("encode failed", error)
            }
        }
    }

    /**
     * Signal end-of-stream, drain the tail, and close. true = a valid file at [target];
     * false = discarded (the MP4 never got its format, or encoding failed) - the file is deleted.
     */
    override fun finish(): Boolean {
        // After finish or abort the codec is already released, so a repeat call keeps nothing and
        // deletes nothing.
        if (closed) return false
        var wrote = false
        try {
            var slot = codec.dequeueInputBuffer(TIMEOUT_US)
            var tries = 0
            // Bounded to at most MAX_STALLS extra waits of TIMEOUT_US each, about 2 s.
            while (slot < 0 && tries++ < MAX_STALLS) {
                drain(endOfStream = false) // flush queued output; an encoder compressing ahead can report no free input
                slot = codec.dequeueInputBuffer(TIMEOUT_US)
            }
            // If no slot ever frees, end of stream is never queued and wrote stays false, so the
            // file is deleted.
            if (slot >= 0) {
                codec.queueInputBuffer(slot, 0, 0, samples * 1_000_000L / sampleRate, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                drain(endOfStream = true)
                // The file counts only if the muxer started, meaning the codec produced its
                // format. Without that the MP4 has no track.
                wrote = muxerStarted
            }
        } catch (error: RuntimeException) {
            wrote = false
        } finally {
            // Runs on success and failure alike. MediaMuxer.stop throws on a muxer that never
            // started, so stop is only requested when it did.
            release(stopMuxer = muxerStarted)
        }
        if (!wrote) target.deleteQuietly()
        return wrote
    }

    /** Stop-path-only abort: close without a complete file and remove what was written. */
    override fun abort() {
        if (closed) return
        // The muxer is not stopped, so the MP4 is left unfinalized; it is deleted right after.
        release(stopMuxer = false)
        target.deleteQuietly()
    }

    private fun drain(endOfStream: Boolean) {
        var idle = 0
        while (true) {
            // During writes, output is polled without waiting so input is not held up. At end of
            // stream each poll waits TIMEOUT_US.
            val out = codec.dequeueOutputBuffer(info, if (endOfStream) TIMEOUT_US else 0)
            when {
                out == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                    // at end of stream, keep waiting a bounded while for the tail
                    if (!endOfStream || ++idle > MAX_STALLS) return
                }
                out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    // The muxer accepts its single track only before start, so a second format
                    // cannot be added.
                    if (muxerStarted) throw IOException("format changed twice")
                    // The output format carries the codec-specific data and has to reach the muxer
                    // before start.
                    track = muxer.addTrack(codec.outputFormat())
                    muxer.start()
                    muxerStarted = true
                }
                out >= 0 -> {
                    val buffer = codec.getOutputBuffer(out)
                    // Codec-config buffers are skipped because that data already travels in the
                    // format given to addTrack. Output that arrives before the muxer starts is
                    // dropped.
                    if (buffer != null && info.size > 0 &&
                        info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && muxerStarted
                    ) {
                        // Position and limit frame exactly the encoded bytes within the buffer.
                        buffer.position(info.offset)
                        buffer.limit(info.offset + info.size)
                        muxer.writeSampleData(track, buffer, info)
                    }
                    // Every dequeued buffer goes back to the codec, written or not, otherwise the
                    // codec runs out of output slots.
                    codec.releaseOutputBuffer(out, false)
                    // The end-of-stream buffer ends the drain; info still holds that buffer's
                    // flags.
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                }
            }
        }
    }

    private fun release(stopMuxer: Boolean) {
        // Set first. Each step swallows its own error so the remaining steps still run: codec
        // first, then the muxer.
        closed = true
        try { codec.stop() } catch (e: RuntimeException) {}
        try { codec.release() } catch (e: RuntimeException) {}
        if (stopMuxer) try { muxer.stop() } catch (e: RuntimeException) {}
        try { muxer.release() } catch (e: RuntimeException) {}
    }

    companion object {
        const val SAMPLE_RATE = 16_000
        private const val BIT_RATE = 32_000
        private const val TIMEOUT_US = 10_000L

        /** Wait budget: ~2 s of stalled encoder time, then fail the write instead of spinning. */
        private const val MAX_STALLS = 200

        /** Build the real encoder stack writing to [target]; throws [IOException] on device failure. */
        @Throws(IOException::class)
        fun open(target: File, sampleRate: Int = SAMPLE_RATE): SegmentEncoder {
            var codec: MediaCodec? = null
            var muxer: MediaMuxer? = null
            return try {
                // Mono AAC-LC at 32 kbps. sampleRate must equal the rate of the PCM given to
                // write, because timestamps are derived from it.
                val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, 1).apply {
                    setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
                    setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE)
                    // Largest input chunk requested: 16384 bytes, which is 8192 shorts.
                    setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384)
                }
                codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
                codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                codec.start()
                // Creating the muxer creates the file at target; any failure after this deletes
                // it.
                muxer = MediaMuxer(target.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
                SegmentEncoder(RealCodec(codec), RealMuxer(muxer), target, sampleRate)
            } catch (error: RuntimeException) {
                // The muxer never started, so it is only released.
                try { codec?.release() } catch (e: RuntimeException) {}
                try { muxer?.release() } catch (e: RuntimeException) {}
                target.deleteQuietly()
                throw IOException("encoder open failed", error)
            } catch (error: IOException) {
                // An I/O failure (no encoder, MP4 file not creatable) must not leak the
                // configured, started codec - open() owns it until the SegmentEncoder above exists.
                try { codec?.release() } catch (e: RuntimeException) {}
                target.deleteQuietly()
                throw error
            }
        }
    }
}
