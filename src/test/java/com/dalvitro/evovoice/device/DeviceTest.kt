/*
 * Tests the audio pieces on fakes. SegmentEncoder feeds PCM through a CodecPort into a MuxerPort,
 * and LiveSegmentRecorder cuts microphone reads into fixed-length segment files. AudioRecorder's
 * failed start and RecordingPlayer over the MediaPlayer shadow are covered as well. The segment
 * writers store their sample count as the file's text, so file contents show how the recorder
 * split the stream.
 */
package com.dalvitro.evovoice.device

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Looper
import com.dalvitro.evovoice.live.SegmentFiles
import com.dalvitro.evovoice.stubs.StubLiveMic
import com.dalvitro.evovoice.stubs.StubMedia
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    /**
     * nanoTime in the name keeps each run in its own directory, so runs never see each other's
     * segments.
     */
    private val dir = File(System.getProperty("java.io.tmpdir"), "device-${System.nanoTime()}").apply { mkdirs() }

    /** A codec that echoes each input buffer as one output buffer, after one format change (unless [formatless]). */
    private class EchoCodec(val formatless: Boolean = false) : CodecPort {
        /**
         * Holds the size and timestamp of each data buffer; the end-of-stream buffer only sets
         * eosQueued.
         */
        val inputs = mutableListOf<Pair<Int, Long>>()
        var eosQueued = false
        var formatSent = false
        private val pending = ArrayDeque<Int>()
        override fun dequeueInputBuffer(timeoutUs: Long) = 0
        override fun getInputBuffer(index: Int): ByteBuffer = ByteBuffer.allocate(2048)
        override fun queueInputBuffer(index: Int, offset: Int, size: Int, presentationTimeUs: Long, flags: Int) {
            if (flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) eosQueued = true else inputs += size to presentationTimeUs
            // Every queued buffer, end-of-stream included, is echoed once as output, in order.
            pending += size
        }
        override fun dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long): Int {
            // Unless formatless, the first output call reports a format change, before any data
            // comes out.
            if (!formatless && !formatSent) { formatSent = true; return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED }
            val size = pending.removeFirstOrNull() ?: return MediaCodec.INFO_TRY_AGAIN_LATER
            // A zero-size echo is flagged end-of-stream.
            info.set(0, size, 0, if (size == 0) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
            return 1
        }
        override fun outputFormat(): MediaFormat = MediaFormat()
        /**
         * Larger than any input, so what reaches the muxer depends on the size set in info, not on
         * this buffer's capacity.
         */
        override fun getOutputBuffer(index: Int): ByteBuffer = ByteBuffer.allocate(4096)
        override fun releaseOutputBuffer(index: Int, render: Boolean) = Unit
        override fun stop() = Unit
        override fun release() = Unit
    }

    private class Muxer : MuxerPort {
        val written = mutableListOf<Int>()
        var started = false
        var stopped = false
        override fun addTrack(format: MediaFormat) = 0
        override fun start() { started = true }
        /**
         * Records the bytes left in the buffer handed over, which shows how far the encoder
         * limited it.
         */
        override fun writeSampleData(track: Int, data: ByteBuffer, info: MediaCodec.BufferInfo) { written += data.remaining() }
        override fun stop() { stopped = true }
        override fun release() = Unit
    }

    @Test
    fun encoderSplitsPcmOverInputBuffersAndMuxesTheOutput() {
        val codec = EchoCodec()
        val muxer = Muxer()
        // Written first so that a later deletion can be seen.
        val target = File(dir, "a.m4a").apply { writeText("x") }
        val enc = SegmentEncoder(codec, muxer, target, 16_000)
        enc.write(ShortArray(2500), 0, 2500)
        // 2048-byte buffers hold 1024 shorts; timestamps follow the samples already queued.
        assertEquals(listOf(2048 to 0L, 2048 to 64_000L, 904 to 128_000L), codec.inputs)
        assertTrue(enc.finish())
        assertTrue(codec.eosQueued && muxer.started && muxer.stopped)
        // Each echoed output reaches the muxer with its own size, in order.
        assertEquals(listOf(2048, 2048, 904), muxer.written)

        // No output format: the MP4 never gets its track, so the file is dropped.
        val lost = File(dir, "b.m4a").apply { writeText("x") }
        val bad = SegmentEncoder(EchoCodec(formatless = true), Muxer(), lost, 16_000)
        bad.write(ShortArray(10), 0, 10)
        // finish reports failure, and the pre-written file is removed.
        assertFalse(bad.finish())
        assertFalse(lost.exists())
    }

    /** A microphone giving [reads] reads of 1600 samples, then [end] (0 = silence forever, -1 = error). */
    private class FakeMic(var reads: Int, val end: Int, val min: Int = 1280, val opens: Boolean = true) : PcmSourceFactory {
        /**
         * A negative minimum, -2 below, makes the recorder refuse to start.
         */
        override fun minBufferSize(rate: Int) = min
        override fun open(rate: Int, bufferBytes: Int) = object : PcmSource {
            override var recording = false
            override val initialized = opens
            override fun start() { recording = true }
            override fun read(buffer: ShortArray, offset: Int, size: Int): Int =
                if (reads-- > 0) size else if (end < 0) end else { Thread.sleep(5); 0 }
            override fun stop() { recording = false }
            override fun release() = Unit
        }
    }

    /**
     * finish stores the counted samples as the file's text, and abort deletes the file.
     */
    private val fileWriters = SegmentWriterFactory { target, _ ->
        object : SegmentWriter {
            var samples = 0
            override fun write(pcm: ShortArray, offset: Int, count: Int) { samples += count }
            override fun finish(): Boolean { target.writeText("$samples"); return true }
            override fun abort() { target.delete() }
        }
    }

    @Test
    fun recorderCutsSegmentsAndReportsMicFailures() {
        // 25 reads of 0.1 s at 16 kHz with 1 s segments: two whole segments, and the rest on stop.
        val files = SegmentFiles(File(dir, "seg"))
        // 25 reads × 1600 = 40 000 samples. At 16 000 per segment that gives 16 000, 16 000 and
        // 8000 left for stop.
        val rec = LiveSegmentRecorder(files, FakeMic(25, 0), fileWriters)
        assertTrue(rec.start(1))
        while (files.count < 2) Thread.sleep(5)
        // The short pause lets the remaining reads land before stop.
        Thread.sleep(50)
        rec.stop()
        assertEquals(listOf("16000", "16000", "8000"), (0 until files.count).map { String(files.read(it)) })
        assertFalse(rec.failed)

        // After three good reads the mic returns -1, which sets failed. The 4800 samples read
        // before it still leave one segment.
        val broken = LiveSegmentRecorder(SegmentFiles(File(dir, "seg2")), FakeMic(3, -1), fileWriters)
        assertTrue(broken.start(1))
        while (!broken.failed) Thread.sleep(5)
        broken.stop()
        assertEquals(1, broken.source.count)

        // A microphone that cannot be had refuses the start.
        assertFalse(LiveSegmentRecorder(files, FakeMic(0, 0, min = -2), fileWriters).start(1))
        assertFalse(LiveSegmentRecorder(files, FakeMic(0, 0, opens = false), fileWriters).start(1))
        // A recorder whose start throws is still released.
        var released = 0
        val refused = object : MicRecorder {
            override fun start(target: File) = throw IOException("busy")
            override fun stop() = Unit
            override fun release() { released++ }
        }
        // start throwing makes AudioRecorder.start return false, and release still runs exactly
        // once.
        assertFalse(AudioRecorder({ dir }, { refused }).start())
        assertEquals(1, released)
    }

    @Test
    fun playerPlaysPausesAndSeeksAKeptRecording() {
        // A kept copy of 90 s (here a WAV, as the stand-in microphone records); the player learns its length from the file.
        val file = StubLiveMic.tone(File(dir, "kept.m4a"), 90)
        // The shadow player takes the media's length from StubMedia, here the 90 s tone.
        ShadowMediaPlayer.setMediaInfoProvider(StubMedia)
        val player = RecordingPlayer(file)
        assertFalse(player.failed)
        assertEquals(90_000, player.durationMs())
        player.toggle()
        assertTrue(player.isPlaying)
        player.seekTo(30_000)
        // Idling the main looper delivers the pending seek before the position is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(30_000, player.positionMs())
        player.pause()
        assertFalse(player.isPlaying)
        player.release()
        // A missing file marks the player failed as soon as it is built.
        assertTrue(RecordingPlayer(File(dir, "missing.m4a")).failed)
    }
}
