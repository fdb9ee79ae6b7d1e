package com.dalvitro.evovoice.connection

import com.dalvitro.evovoice.upload.UploadError

/**
 * Upload-result errors that mean the server was not reachable.
 */
fun isConnectionLoss(error: UploadError): Boolean =
    error == UploadError.OFFLINE || error == UploadError.SERVICE_UNAVAILABLE
