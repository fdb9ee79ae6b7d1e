package com.dalvitro.evovoice.device

import android.content.Context

import com.dalvitro.evovoice.session.RecordedAudio
import com.dalvitro.evovoice.session.Recorder
import com.dalvitro.evovoice.upload.FileUploadSource
import com.dalvitro.evovoice.util.deleteQuietly

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * A [Recorder] backed by the device microphone.
 *
 * Audio is written to a file in the app cache.
 *
 * [MicRecorder] is constructed lazily so that no microphone handle exists until recording actually starts.
 */
class AudioRecorder internal constructor(
    private val cacheDir: () -> File,
    private val newRecorder: () -> MicRecorder,
) : Recorder {
    constructor(context: Context) : this(
        cacheDir = { context.cacheDir },
        newRecorder = { SystemMicRecorder(context) },
    )

    private var recorder: MicRecorder? = null
    private var file: File? = null

    override fun start(): Boolean {
        // Drops any earlier recorder so at most one holds the microphone; the previous file is not
        // deleted here.
        release()
        return try {
            val out = File(cacheDir(), "recordings").apply { mkdirs() }
            // The stamp has one-second resolution, so two starts within the same second target the
            // same file name.
            val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
            val target = File(out, "recording-$stamp.m4a")

            val rec = newRecorder()
            // Held before start, so a failed start releases it below and leaves no recorder behind.
            recorder = rec
            rec.start(target)

            // The file is set only after start succeeds.
            file = target
            true
        } catch (error: IOException) {
            release()
            false
        } catch (error: RuntimeException) {
            release()
            false
        }
    }

    override fun stop(): RecordedAudio? {
        val rec = recorder ?: return null
        val target = file
        // Cleared before stopping so a throwing stop never leaves this recorder reusable.
        recorder = null

        return try {
            rec.stop()
            rec.release()

            // A missing or empty file means nothing was recorded.
            if (target == null || !target.exists() || target.length() == 0L) {
                return null
            }

            RecordedAudio(
                source = FileUploadSource(target),
                fileName = target.name,
                sourceKey = target.absolutePath,
            )
        } catch (error: RuntimeException) {
            // Stop may throw before release ran, so release is retried and its own failure
            // ignored.
            try {
                rec.release()
            } catch (_: RuntimeException) {
            }
            target?.deleteQuietly()
            file = null
            null
        }
    }

    override fun discard() {
        release()
        file?.deleteQuietly()
        file = null
    }

    /** The file of the last recording, if any. */
    fun finishedFile(): File? = file

    /** Deletes the last recording's file. */
    fun deleteFinished() {
        file?.deleteQuietly()
        file = null
    }

    private fun release() {
        try {
            recorder?.release()
        } catch (_: RuntimeException) {
            // Already torn down.
        }
        recorder = null
    }

    override fun toString(): String = "AudioRecorder"
}
