package com.dalvitro.evovoice.session

import com.dalvitro.evovoice.upload.UploadOutcome
import com.dalvitro.evovoice.upload.UploadRequest

// Sends one upload request and returns its outcome.
fun interface Uploader {
    /**
     * The outcome is returned directly from the call, not through a callback.
     */
    fun upload(request: UploadRequest): UploadOutcome
}
