/*
 * Records the microphone directly into an AAC MPEG-4 file at 44.1 kHz and 64 kbps via
 * MediaRecorder.
 */
package com.dalvitro.evovoice.device

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import java.io.IOException

internal class SystemMicRecorder(context: Context) : MicRecorder {
    @Suppress("DEPRECATION") // context-less constructor is the path below API 31
    private val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()

    @Throws(IOException::class)
    override fun start(target: File) {
        // MediaRecorder needs source, output format, encoder settings and output file set in this
        // order before prepare; otherwise it throws IllegalStateException.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        recorder.setAudioEncodingBitRate(64_000)
        recorder.setAudioSamplingRate(44_100)
        recorder.setOutputFile(target.absolutePath)
        recorder.prepare()
        recorder.start()
    }
    /**
     * Throws a RuntimeException if stopped before any valid data was recorded.
     */
    override fun stop() = recorder.stop()
    override fun release() = recorder.release()
}
