/*
 * Holds one recording's fields, with the status kept as a plain string and read through two flags.
 */
package com.dalvitro.evovoice.notice

data class RecordingItem(
    val recordingId: String,
    val fileName: String,
    val status: String,
    val errorCode: String?,
    val createdAtMillis: Long?,
    val durationSec: Double?,
) {
    /**
     * Exact, case-sensitive matches, so any other status leaves both flags false.
     */
    val isDone: Boolean get() = status == "done"
    val isFailed: Boolean get() = status == "failed"
}
