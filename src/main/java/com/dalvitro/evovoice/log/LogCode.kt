/*
 * Defines the outcome codes written to the log's code field and translates upload errors into them
 * through the companion's of. Its when has no else branch, so a new UploadError value must be
 * given a row before this compiles. Some codes, including ok, timed_out, rate_limited, decoding
 * and the chunk, since and configuration ones, are never produced by of.
 */
package com.dalvitro.evovoice.log

import com.dalvitro.evovoice.upload.UploadError

/**
 * Outcome codes for the `code` log field.
 */
enum class LogCode(val wire: String) {
    OK("ok"),
    CANCELLED("cancelled"),
    TIMED_OUT("timed_out"),
    OFFLINE("offline"),
    UNAUTHORIZED("unauthorized"),
    FORBIDDEN("forbidden"),
    UNKNOWN("unknown"),
    INVALID_SPEAKER_COUNT("invalid_speaker_count"),
    INVALID_CHUNK_INDEX("invalid_chunk_index"),
    CHUNK_SIZE_MISMATCH("chunk_size_mismatch"),
    INVALID_SINCE("invalid_since"),
    APP_NOT_PERMITTED("app_not_permitted"),
    DISABLED("disabled"),
    NOT_FOUND("not_found"),
    QUOTA_EXCEEDED("quota_exceeded"),
    INCOMPLETE("incomplete"),
    NOT_UPLOADING("not_uploading"),
    TRANSCRIPT_NOT_READY("transcript_not_ready"),
    FILE_TOO_LARGE("file_too_large"),
    UNSUPPORTED_FORMAT("unsupported_format"),
    STORAGE_FULL("storage_full"),
    RATE_LIMITED("rate_limited"),
    SERVICE_UNAVAILABLE("service_unavailable"),
    DECODING("decoding"),
    INVALID_CONFIGURATION("invalid_configuration");

    companion object {
        /** Exhaustive: every [UploadError] maps to a code; the remaining ones map to `unknown`. */
        fun of(error: UploadError): LogCode = when (error) {
            UploadError.UNAUTHORIZED -> UNAUTHORIZED
            // A server FORBIDDEN is logged as app_not_permitted; the forbidden code comes instead
            // from consent-withdrawn and account-pending errors.
            UploadError.FORBIDDEN -> APP_NOT_PERMITTED
            UploadError.CONSENT_WITHDRAWN, UploadError.ACCOUNT_PENDING -> FORBIDDEN
            UploadError.DISABLED -> DISABLED
            UploadError.NOT_FOUND -> NOT_FOUND
            UploadError.SERVICE_UNAVAILABLE -> SERVICE_UNAVAILABLE
            UploadError.INVALID_SPEAKER_COUNT -> INVALID_SPEAKER_COUNT
            UploadError.QUOTA_EXCEEDED -> QUOTA_EXCEEDED
            UploadError.INCOMPLETE -> INCOMPLETE
            UploadError.NOT_UPLOADING -> NOT_UPLOADING
            UploadError.TRANSCRIPT_NOT_READY -> TRANSCRIPT_NOT_READY
            UploadError.FILE_TOO_LARGE -> FILE_TOO_LARGE
            UploadError.UNSUPPORTED_FORMAT -> UNSUPPORTED_FORMAT
            UploadError.STORAGE_FULL -> STORAGE_FULL
            UploadError.OFFLINE -> OFFLINE
            UploadError.CANCELLED -> CANCELLED
            // These four errors share unknown, so logs cannot tell them apart; a distinct code
            // would need its own row.
            UploadError.INVALID_INPUT,
            UploadError.EMPTY_FILE,
            UploadError.RESPONSE_TOO_LARGE,
            UploadError.UNKNOWN -> UNKNOWN
        }
    }
}
