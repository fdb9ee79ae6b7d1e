package com.dalvitro.evovoice.session

import com.dalvitro.evovoice.upload.UploadError

// Copy keys for the recording → upload → transcript flow, plus the failure
// `code_*` keys and the keys the UploadError values map to.
object UiCopy {
    // Recording view.
    const val RECORDING_TITLE = "recording_title"
    const val RECORDING_IN_PROGRESS = "recording_inProgress"
    const val RECORDING_DETAIL = "recording_detail"
    const val RECORDING_STOP = "recording_stop"
    const val RECORDING_AGAIN = "recording_again"

    // The timeline status labels plus the per-status detail lines and actions.
    const val STATUS_UPLOADING = "status_uploading"
    const val STATUS_QUEUED = "status_queued"
    const val STATUS_TRANSCRIBING = "status_transcribing"
    const val STATUS_DONE = "status_done"
    const val STATUS_FAILED = "status_failed"
    const val UPLOADING_DETAIL = "uploading_detail"
    const val QUEUED_DETAIL = "queued_detail"
    const val DONE_DETAIL = "done_detail"
    const val DONE_VIEW = "done_view"
    const val FAILED_HINT = "failed_hint"
    const val RETRY = "retry"

    // Microphone permission.
    const val MIC_RATIONALE = "perm_mic_rationale"
    const val MIC_BLOCKED = "perm_mic_blocked"
    const val MIC_ALLOW = "mic_allow"
    const val MIC_OPEN_SETTINGS = "mic_openSettings"

    // Home view, the S3 file upload view and the a11y keys.
    const val HOME_TITLE = "home_title"
    const val HOME_START = "home_start"
    const val HOME_PICK_FILE = "home_pickFile"
    const val HOME_FORMATS = "home_formats"
    const val S3_SPEAKER_LABEL = "s3_speakerLabel"
    const val S3_HELPER_AUTO = "s3_helperAuto"
    const val S3_HELPER_MANUAL = "s3_helperManual"
    const val S3_FIELD_ERROR = "s3_fieldError"
    const val S3_DECREASE = "s3_decrease"
    const val S3_INCREASE = "s3_increase"
    const val S3_UPLOAD = "s3_upload"
    const val S3_CHOOSE_ANOTHER = "s3_chooseAnother"
    const val A11Y_TIMER = "a11y_timer"
    /**
     * Listed on its own, apart from the code_<code> keys built from KNOWN_FAILURE_CODES.
     */
    const val CODE_FALLBACK = "code_fallback"

    // S4 job-progress view.
    const val S4_SPEAKER_AUTO = "s4_speakerAuto"
    const val S4_SPEAKER_VALUE = "s4_speakerValue"
    const val S4_HOME = "s4_home"

    // Server failure codes with a registered translation under code_<code>.
    val KNOWN_FAILURE_CODES = setOf(
        "stale",
        "decode_error",
        "transcribe_error",
        "diarize_error",
        "original_missing",
        "result_rejected",
        "worker_shutdown",
    )

    // What one failed job's code renders as. Kept as data (not a resolved string)
    // so it can be resolved against the language in use.
    sealed interface FailureReason {
        data object None : FailureReason
        data class Known(val key: String) : FailureReason
        // Fallback carries the raw server code, not a copy key; Known carries the full code_ key.
        data class Fallback(val code: String) : FailureReason
    }

    // Known constant -> registered key; unknown lowercase ASCII constant -> raw
    // code; anything else or null -> no reason line at all.
    fun failureReason(errorCode: String?): FailureReason {
        // A null code gives no reason line, not the fallback.
        if (errorCode == null) return FailureReason.None
        // Known codes are checked first, so they never reach the raw-code path; "stale" gives
        // Known("code_stale").
        if (KNOWN_FAILURE_CODES.contains(errorCode)) return FailureReason.Known("code_$errorCode")
        // Unknown codes pass only as 1 to 40 lowercase ASCII letters, digits or underscores:
        // "rate_limited" gives Fallback, while "Rate-Limited", "" or a 41-char code give None.
        return if (errorCode.matches(Regex("[a-z0-9_]{1,40}"))) {
            FailureReason.Fallback(errorCode)
        } else {
            FailureReason.None
        }
    }

    // Every key the views render, with the failure-code keys and the keys of all
    // UploadError values folded in.
    val ALL_KEYS: List<String> = listOf(
        RECORDING_TITLE,
        RECORDING_IN_PROGRESS,
        RECORDING_DETAIL,
        RECORDING_STOP,
        RECORDING_AGAIN,
        STATUS_UPLOADING,
        STATUS_QUEUED,
        STATUS_TRANSCRIBING,
        STATUS_DONE,
        STATUS_FAILED,
        UPLOADING_DETAIL,
        QUEUED_DETAIL,
        DONE_DETAIL,
        DONE_VIEW,
        FAILED_HINT,
        RETRY,
        MIC_RATIONALE,
        MIC_BLOCKED,
        MIC_ALLOW,
        MIC_OPEN_SETTINGS,
        HOME_TITLE,
        HOME_START,
        HOME_PICK_FILE,
        HOME_FORMATS,
        S3_SPEAKER_LABEL,
        S3_HELPER_AUTO,
        S3_HELPER_MANUAL,
        S3_FIELD_ERROR,
        S3_DECREASE,
        S3_INCREASE,
        S3_UPLOAD,
        S3_CHOOSE_ANOTHER,
        S4_SPEAKER_AUTO,
        S4_SPEAKER_VALUE,
        S4_HOME,
        A11Y_TIMER,
        CODE_FALLBACK,
    ) + KNOWN_FAILURE_CODES.map { "code_$it" } + UploadError.values().map { errorKey(it) }.distinct()

    // UploadError -> copy key. CANCELLED and UNKNOWN share the generic error line.
    fun errorKey(error: UploadError): String = when (error) {
        // This when is an expression over the enum, so a new UploadError value fails to compile
        // until it gets a key.
        UploadError.UNAUTHORIZED -> "err_invalid_token"
        UploadError.FORBIDDEN -> "err_app_not_permitted"
        UploadError.CONSENT_WITHDRAWN -> "err_consent_withdrawn"
        UploadError.ACCOUNT_PENDING -> "err_account_pending"
        UploadError.DISABLED -> "err_disabled"
        UploadError.NOT_FOUND -> "err_not_found"
        UploadError.SERVICE_UNAVAILABLE -> "err_idp_unavailable"
        // EMPTY_FILE shares the invalid-input line; the distinct() in ALL_KEYS lists this key and
        // err_unknown_error once each.
        UploadError.INVALID_INPUT, UploadError.EMPTY_FILE -> "err_invalid_input"
        UploadError.INVALID_SPEAKER_COUNT -> "err_invalid_speaker_count"
        UploadError.QUOTA_EXCEEDED -> "err_quota_exceeded"
        UploadError.INCOMPLETE -> "err_incomplete"
        UploadError.NOT_UPLOADING -> "err_not_uploading"
        // The only value here whose key lacks the err_ prefix.
        UploadError.TRANSCRIPT_NOT_READY -> "preparing_waiting"
        UploadError.FILE_TOO_LARGE -> "err_file_too_large"
        UploadError.UNSUPPORTED_FORMAT -> "err_unsupported_format"
        UploadError.STORAGE_FULL -> "err_storage_full"
        UploadError.RESPONSE_TOO_LARGE -> "err_response_too_large"
        UploadError.OFFLINE -> "err_network"
        UploadError.CANCELLED, UploadError.UNKNOWN -> "err_unknown_error"
    }
}
