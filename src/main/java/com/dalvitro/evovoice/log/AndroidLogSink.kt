package com.dalvitro.evovoice.log

import android.util.Log

/** Android `Log` output under the `evo_voice` tag (logcat). */
object AndroidLogSink : LogSink {
    private const val TAG = "evo_voice"

    override fun write(line: String) {
        // Every line goes out at info level under one tag.
        Log.i(TAG, line)
    }
}
