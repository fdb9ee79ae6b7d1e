/*
 * Lists every failure kind an upload can report; UploadErrors maps HTTP replies onto most of them,
 * and the precheck and engine produce local ones such as EMPTY_FILE and CANCELLED.
 */
package com.dalvitro.evovoice.upload

/** Closed set of failure kinds. */
enum class UploadError {
    UNAUTHORIZED,
    FORBIDDEN,
    CONSENT_WITHDRAWN,
    ACCOUNT_PENDING,
    DISABLED,
    NOT_FOUND,
    SERVICE_UNAVAILABLE,
    INVALID_INPUT,
    INVALID_SPEAKER_COUNT,
    QUOTA_EXCEEDED,
    INCOMPLETE,
    NOT_UPLOADING,
    TRANSCRIPT_NOT_READY,
    FILE_TOO_LARGE,
    UNSUPPORTED_FORMAT,
    STORAGE_FULL,
    EMPTY_FILE,
    RESPONSE_TOO_LARGE,
    OFFLINE,
    CANCELLED,
    UNKNOWN,
}
