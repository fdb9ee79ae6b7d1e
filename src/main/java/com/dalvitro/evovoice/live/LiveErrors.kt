/*
 * Turns an upload-layer error, the HTTP status and an optional server code into one LiveError. The
 * branches are checked top to bottom and the first match wins, so a broad status check placed
 * above a specific error check takes precedence.
 */
package com.dalvitro.evovoice.live

import com.dalvitro.evovoice.upload.UploadError

/** Maps upload/session failures onto Live-specific errors. */
object LiveErrors {

    /**
     * Status checks come before most error checks. For example, FORBIDDEN arriving with status 503
     * maps to SERVER, not FORBIDDEN.
     */
    fun map(error: UploadError, status: Int, code: String? = null): LiveError = when {
        error == UploadError.UNAUTHORIZED -> LiveError.UNAUTHORIZED
        error == UploadError.OFFLINE -> LiveError.OFFLINE
        error == UploadError.CONSENT_WITHDRAWN ||
            (status == 403 && code == "consent_withdrawn") -> LiveError.CONSENT_WITHDRAWN
        error == UploadError.ACCOUNT_PENDING ||
            (status == 403 && code == "account_pending") -> LiveError.ACCOUNT_PENDING
        // Any 409 with an unknown or null code becomes SESSION_LIMIT.
        status == 409 -> when (code) {
            "quota_exceeded" -> LiveError.QUOTA_EXCEEDED
            "session_expired", "not_live" -> LiveError.EXPIRED
            else -> LiveError.SESSION_LIMIT
        }
        status == 429 -> LiveError.RATE_LIMITED
        // Must stay above the 5xx range, or storage-full would be reported as SERVER.
        status == 507 -> LiveError.STORAGE_FULL
        status in 500..599 -> LiveError.SERVER
        error == UploadError.FORBIDDEN -> LiveError.FORBIDDEN
        error == UploadError.DISABLED || error == UploadError.NOT_FOUND ->
            LiveError.NOT_AVAILABLE
        error == UploadError.SERVICE_UNAVAILABLE -> LiveError.SERVER
        error == UploadError.INVALID_INPUT || error == UploadError.FILE_TOO_LARGE ||
            error == UploadError.UNSUPPORTED_FORMAT -> LiveError.INVALID_INPUT
        else -> LiveError.UNKNOWN
    }
}
