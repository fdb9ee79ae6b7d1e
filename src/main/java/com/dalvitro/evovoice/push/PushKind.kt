package com.dalvitro.evovoice.push

import com.dalvitro.evovoice.R

/**
 * The push `type` values the client recognises. Unknown values drop safely via [fromWire].
 */
enum class PushKind(val wire: String, val textRes: Int) {
    TRANSCRIBED("recording.transcribed", R.string.push_transcribed),
    TRANSCRIBE_FAILED("recording.transcribe_failed", R.string.push_transcribeFailed),
    SUMMARIZED("recording.summarized", R.string.push_summarized),
    SUMMARY_FAILED("recording.summary_failed", R.string.push_summaryFailed),
    ;

    companion object {
        /**
         * Exact, case-sensitive match on the wire string; a null or unrecognised type yields null
         * instead of throwing.
         */
        fun fromWire(value: String?): PushKind? = entries.firstOrNull { it.wire == value }
    }
}
