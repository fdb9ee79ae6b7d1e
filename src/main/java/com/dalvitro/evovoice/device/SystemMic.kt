/*
 * Builds microphone capture sources as mono 16-bit PCM AudioRecord instances, each wrapped in an
 * anonymous PcmSource that delegates every call to its own record.
 */
package com.dalvitro.evovoice.device

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder

/** Real [AudioRecord] behind [PcmSource]. */
internal object SystemMic : PcmSourceFactory {
    /**
     * Reports the smallest buffer in bytes for this rate; a negative result is an AudioRecord
     * error code.
     */
    override fun minBufferSize(rate: Int): Int =
        AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)

    @Suppress("MissingPermission")
    override fun open(rate: Int, bufferBytes: Int): PcmSource {
        val record = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            rate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            bufferBytes,
        )
        return object : PcmSource {
            override val recording get() = record.recordingState == AudioRecord.RECORDSTATE_RECORDING
            // False when the AudioRecord failed to initialize; its other calls are then unusable.
            override val initialized get() = record.state == AudioRecord.STATE_INITIALIZED
            override fun start() = record.startRecording()
            override fun read(buffer: ShortArray, offset: Int, size: Int) = record.read(buffer, offset, size)
            override fun stop() = record.stop()
            override fun release() = record.release()
        }
    }
}
