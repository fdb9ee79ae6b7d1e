/*
 * Captures microphone PCM on a worker thread and splits it into segment files that are committed
 * one by one. `start` opens the mic and the first segment writer on the caller's thread, then
 * hands both to `loop`, which repeatedly calls `pump`. `SegmentCutter` decides where each read is
 * split, and `ActiveSegment` writes the pieces and rotates to a new file at each cut. The worker
 * alone touches the mic and writers after `start`; the two volatile flags are the only state
 * shared with the caller, and `stop` joins the worker.
 */
package com.dalvitro.evovoice.device

import com.dalvitro.evovoice.live.LiveRecorder
import com.dalvitro.evovoice.live.SegmentCutter
import com.dalvitro.evovoice.live.SegmentFiles
import com.dalvitro.evovoice.live.SegmentSource

import java.io.File
import java.io.IOException

import kotlin.math.max

/**
 * The system [LiveRecorder]: reads PCM from the microphone on a worker thread and writes it into segment files,
 * starting a new segment every `segmentSeconds`.
 */
class LiveSegmentRecorder internal constructor(
    private val files: SegmentFiles,
    private val mic: PcmSourceFactory,
    private val writers: SegmentWriterFactory,
) : LiveRecorder {

    constructor(files: SegmentFiles) : this(files, SystemMic, SegmentEncoderFactory)

    @Volatile
    private var failedFlag = false

    @Volatile
    private var stopRequested = false

    private var thread: Thread? = null

    override val source: SegmentSource
        get() = files

    override val failed: Boolean
        get() = failedFlag

    /**
     * Any running worker is stopped first, so calling `start` twice never leaves two threads
     * reading the mic.
     */
    override fun start(segmentSeconds: Int): Boolean {
        stop()
        failedFlag = false
        stopRequested = false
        if (segmentSeconds <= 0) return false

        val rate = SegmentEncoder.SAMPLE_RATE
        val min = mic.minBufferSize(rate)
        if (min <= 0) return false

        val record = try {
            // The buffer is at least four times the platform minimum and twice the rate; for
            // example, with min 1280 and rate 16000 it is max(5120, 32000) = 32000.
            mic.open(rate, max(min * 4, rate * 2))
        } catch (error: SecurityException) {
            return false
        } catch (error: IllegalArgumentException) {
            return false
        }
        if (!record.initialized) {
            record.release()
            return false
        }

        // The first segment is opened before the mic starts, so a file error fails `start` without
        // any audio having been captured.
        val first = try {
            val target = files.nextTarget()
            target to writers.open(target, rate)
        } catch (error: IOException) {
            record.release()
            return false
        }

        try {
            record.start()
        } catch (error: IllegalStateException) {
            first.second.abort()
            record.release()
            return false
        }
        // A mic that starts without throwing but does not report recording is treated as a
        // failure, and its writer is aborted.
        if (!record.recording) {
            first.second.abort()
            record.stop()
            record.release()
            return false
        }

        val worker = Thread({ loop(record, first, segmentSeconds, rate) }, "live-recorder")
        thread = worker
        worker.start()
        return true
    }

    private fun loop(record: PcmSource, first: Pair<File, SegmentWriter>, segmentSeconds: Int, rate: Int) {
        val cutter = SegmentCutter(rate, segmentSeconds)
        // Reads a tenth of a second at a time.
        val buffer = ShortArray(rate / 10)
        // A tenth of a second per read means `stopRequested` is checked roughly ten times a
        // second.
        val active = ActiveSegment(first.first, first.second, rate)
        var reading = true
        try {
            while (reading && !stopRequested) {
                reading = pump(record, buffer, cutter, active)
            }
        } catch (error: IOException) {
            failedFlag = true
        } catch (error: RuntimeException) {
            failedFlag = true
        } finally {
            try {
                record.stop()
            } catch (_: IllegalStateException) {
            }
            record.release()
            closeLast(active.encoder, active.target, cutter.hasData)
        }
    }

    private fun pump(record: PcmSource, buffer: ShortArray, cutter: SegmentCutter, active: ActiveSegment): Boolean {
        val n = record.read(buffer, 0, buffer.size)
        // A negative count ends the loop as a failure; a zero count just reads again.
        if (n < 0) {
            failedFlag = true
            return false
        }
        if (n > 0) {
            cutter.feed(n) { offset, count, closes ->
                active.write(buffer, offset, count, closes)
            }
        }
        return true
    }

    private fun closeLast(encoder: SegmentWriter?, target: File, hasData: Boolean) {
        // A null encoder means `rotate` threw partway, so this target is discarded rather than
        // committed.
        if (encoder == null) {
            files.discard(target)
            return
        }
        // With no data since the last cut, the writer is aborted instead of committing an empty
        // segment.
        if (!hasData) {
            encoder.abort()
            return
        }
        try {
            if (encoder.finish()) {
                files.commit(target)
            } else {
                files.discard(target)
            }
        } catch (error: RuntimeException) {
            files.discard(target)
        }
    }

    override fun stop() {
        val worker = thread ?: return
        stopRequested = true
        try {
            // The wait is capped at `JOIN_MILLIS`, and `thread` is cleared even if the worker is
            // still running after it.
            worker.join(JOIN_MILLIS)
        } catch (interrupted: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        thread = null
    }

    override fun restore(count: Int) {
        files.restore(count)
    }

    override fun cleanup() {
        stop()
        files.cleanup()
    }

    private inner class ActiveSegment(
        var target: File,
        var encoder: SegmentWriter?,
        private val rate: Int,
    ) {
        fun write(buffer: ShortArray, offset: Int, count: Int, closes: Boolean) {
            val current = encoder ?: throw IOException("no encoder")
            current.write(buffer, offset, count)
            if (closes) rotate(current)
        }

        // Finishes and commits the current segment, then opens the next one.
        @Throws(IOException::class)
        private fun rotate(current: SegmentWriter) {
            // The encoder is cleared before `finish`, so a failure anywhere in the rotation leaves
            // it null for `closeLast`.
            encoder = null
            if (!current.finish()) throw IOException("segment not finished")
            if (!files.commit(target)) throw IOException("segment not saved")
            target = files.nextTarget()
            encoder = writers.open(target, rate)
        }
    }

    private companion object {
        const val JOIN_MILLIS: Long = 5000L
    }
}
