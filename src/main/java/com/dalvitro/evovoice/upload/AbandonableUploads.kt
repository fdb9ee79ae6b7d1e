package com.dalvitro.evovoice.upload

/**
 * [UploadEngine] that can be abandoned. [abandon] marks every upload started before the call as
 * abandoned; the engine sees this through its isAbandoned check. The counter is volatile because
 * [abandon] and [upload] may be called from different threads.
 */
class AbandonableUploads(private val resume: UploadResumeStore) {

    @Volatile private var generation = 0

    /** Marks all uploads started so far as abandoned. */
    fun abandon() { generation++ }

    fun upload(caller: VoiceCaller, request: UploadRequest): UploadOutcome {
        // Snapshot taken before starting; any later abandon() changes generation, so this upload
        // stays abandoned until it returns.
        val mine = generation
        val outcome = UploadEngine(caller, resume, isCancelled = { mine != generation }).upload(request)
        // An upload that was abandoned and ended as CANCELLED leaves no resume record behind.
        if (mine != generation && outcome is UploadOutcome.Failed &&
            outcome.error == UploadError.CANCELLED) {
            // Other failures, and cancels not caused by abandon, keep their record for resuming.
            resume.clear(request.sourceKey)
        }
        return outcome
    }

    override fun toString(): String = "AbandonableUploads"
}
