package com.dalvitro.evovoice.connection

import com.dalvitro.evovoice.upload.UploadError

/**
 * Upload-result errors that mean the server was not reachable.
 */
fun UploadError.isConnectionLoss(): Boolean =
    this == UploadError.OFFLINE || this == UploadError.SERVICE_UNAVAILABLE
