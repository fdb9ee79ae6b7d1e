/*
 * Coarse recording states whose wire strings form the closed set `LogWhitelist` accepts for the
 * `state` field.
 */
package com.dalvitro.evovoice.log

/** Derived coarse recording state. */
enum class LogState(val wire: String) {
    UPLOADING("state.uploading"),
    QUEUED("state.queued"),
    TRANSCRIBING("state.transcribing"),
    DONE("state.done"),
    FAILED("state.failed"),
}
