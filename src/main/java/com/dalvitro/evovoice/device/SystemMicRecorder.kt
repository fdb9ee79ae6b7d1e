package com.dalvitro.evovoice.device

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import java.io.IOException

internal class SystemMicRecorder(context: Context) : MicRecorder {
    @Suppress("DEPRECATION") // context-less constructor is the path below API 31
    private val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()

    @Throws(IOException::class)
    override fun start(target: File) {
        // MediaRecorder needs this order: source, then output format, then encoder settings, then
        // prepare, then start.
        r.setAudioSource(MediaRecorder.AudioSource.MIC)
        r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        r.setAudioEncodingBitRate(64_000)
        r.setAudioSamplingRate(44_100)
        r.setOutputFile(target.absolutePath)
        r.prepare()
        r.start()
    }
    /**
     * MediaRecorder.stop throws a RuntimeException when no valid audio was captured.
     */
    override fun stop() = r.stop()
    override fun release() = r.release()
}
