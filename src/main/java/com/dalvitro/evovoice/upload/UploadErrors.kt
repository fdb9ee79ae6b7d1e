/*
 * Turns a rejected HTTP reply into an UploadError. code pulls the error token out of the JSON
 * body, and map chooses a kind by status code, using that token only where one status covers
 * several cases.
 */
package com.dalvitro.evovoice.upload

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Maps a rejected HTTP status plus the body's `error` code to an [UploadError].
 * The body is only used to tell a few `error` tokens apart — unknown tokens
 * degrade to the status-based kind.
 */
object UploadErrors {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Returns null when the body is not JSON or has no error field, so map then takes the
     * status-only branch.
     */
    fun code(body: String): String? = try {
        json.decodeFromString<ErrorResponse>(body).error
    } catch (error: Exception) {
        null
    }

    fun map(status: Int, body: String): UploadError {
        val code = code(body)
        return when (status) {
            // Any other 400 body, including an empty one, maps to INVALID_INPUT.
            400 -> if (code == "invalid_speaker_count") {
                UploadError.INVALID_SPEAKER_COUNT
            } else {
                UploadError.INVALID_INPUT
            }
            401 -> UploadError.UNAUTHORIZED
            403 -> when (code) {
                "consent_withdrawn" -> UploadError.CONSENT_WITHDRAWN
                "account_pending" -> UploadError.ACCOUNT_PENDING
                else -> UploadError.FORBIDDEN
            }
            // A 404 carrying "disabled" is told apart from a plain missing resource.
            404 -> if (code == "disabled") UploadError.DISABLED else UploadError.NOT_FOUND
            // For 409 an unrecognised token gives UNKNOWN, not a status-based kind; for example
            // "quota_exceeded" gives QUOTA_EXCEEDED and "other" gives UNKNOWN.
            409 -> when (code) {
                "quota_exceeded" -> UploadError.QUOTA_EXCEEDED
                "incomplete" -> UploadError.INCOMPLETE
                "not_uploading" -> UploadError.NOT_UPLOADING
                "transcript_not_ready" -> UploadError.TRANSCRIPT_NOT_READY
                else -> UploadError.UNKNOWN
            }
            413 -> UploadError.FILE_TOO_LARGE
            415 -> UploadError.UNSUPPORTED_FORMAT
            // These server and gateway statuses count as SERVICE_UNAVAILABLE, while 501 falls
            // through to UNKNOWN.
            500, 502, 503, 504 -> UploadError.SERVICE_UNAVAILABLE
            507 -> UploadError.STORAGE_FULL
            else -> UploadError.UNKNOWN
        }
    }
}
