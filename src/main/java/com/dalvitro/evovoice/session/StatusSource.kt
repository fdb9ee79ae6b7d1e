package com.dalvitro.evovoice.session

/**
 * Источник серверного статуса записи.
 */
fun interface StatusSource {
    /**
     * The controller calls this only with a non-null id, while QUEUED or TRANSCRIBING.
     */
    fun fetch(recordingId: String): StatusResult
}
