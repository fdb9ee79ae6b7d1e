/*
 * Stand-in microphone (not a device) for AudioRecorder's seam, MicRecorder: Robolectric's
 * MediaRecorder writes no file, so this one "records" by copying an audio file the user names
 * into the recorder's target when the recording stops. A recording made in a run is then a real
 * file of that audio.
 */
package com.dalvitro.evovoice.stubs

import com.dalvitro.evovoice.device.MicRecorder
import java.io.File
import java.io.IOException

class StubMic(private val audio: File) : MicRecorder {
    private var target: File? = null

    override fun start(target: File) {
        if (!audio.isFile) throw IOException("no audio file at $audio")
        this.target = target
    }

    /** Like MediaRecorder.stop, throws when no recording was started. */
    override fun stop() {
        val out = target ?: throw IllegalStateException("not recording")
        audio.copyTo(out, overwrite = true)
    }

    override fun release() {
        target = null
    }
}
