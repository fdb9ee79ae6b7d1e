package com.dalvitro.evovoice.upload

/** Outcome of a full upload attempt. */
sealed interface UploadOutcome {
    /** Success; carries the id of the queued recording. */
    data class Queued(val recordingId: String) : UploadOutcome

    /**
     * Carries the failure kind; precheck, cancellation and read errors also end here.
     */
    data class Failed(val error: UploadError) : UploadOutcome
}
