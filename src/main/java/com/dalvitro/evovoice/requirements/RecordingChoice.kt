package com.dalvitro.evovoice.requirements

/**
 * One card in the recording picker.
 */
data class RecordingChoice(
    val recordingId: String,
    val fileName: String,
    val createdAtMillis: Long?,
) {
    /** Ids and any display text omitted — never surface them out of this class. */
    override fun toString(): String = "RecordingChoice"
}
