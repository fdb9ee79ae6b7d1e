/*
 * Holds the string resource keys for Live Mode text, one constant per screen state or label, and
 * maps each LiveNotice to its error-text key. Most keys start with "live_". The two Home entry
 * keys start with "home_". The notice keys are built into noticeKey and are not exposed as
 * constants.
 */
package com.dalvitro.evovoice.live

/**
 * Live Mode 사용자 문구 리소스 키.
 */
object LiveCopy {
    const val TITLE = "live_title"
    const val HOME = "live_home"
    const val STARTING = "live_starting"
    const val IN_PROGRESS = "live_inProgress"
    const val PENDING = "live_pending"
    const val PROGRESS = "live_progress"
    const val RECOVERING = "live_recovering"
    const val STOPPING = "live_stopping"
    const val FINISHED = "live_finished"
    const val FINISHED_DETAIL = "live_finished_detail"
    const val FINISHED_MISSING = "live_finished_missing"
    const val DETAIL = "live_detail"
    const val STOP = "live_stop"
    const val LEAVE = "live_leave"
    const val LEAVE_HINT = "live_leave_hint"
    const val VIEW_RECORDING = "live_viewRecording"
    const val TRANSCRIPT_TITLE = "live_transcript_title"
    const val TRANSCRIPT_EMPTY = "live_transcript_empty"
    const val TENTATIVE = "live_transcript_tentative"
    const val SUMMARY_TITLE = "live_summary_title"
    const val SUMMARY_PENDING = "live_summary_pending"
    const val SUMMARY_LONG_WAIT = "live_summary_longWait"
    const val SUMMARY_FAILED = "live_summary_failed"
    const val SUMMARY_REFRESH = "live_summary_refresh"
    const val SUMMARY_ACTIONS = "live_summary_actions"
    const val SUMMARY_OWNER = "live_summary_owner"
    const val SUMMARY_DUE = "live_summary_due"
    /**
     * This key and the next use the "home_" prefix, unlike the others.
     */
    const val HOME_ENTRY = "home_live"
    const val HOME_UNAVAILABLE = "home_live_unavailable"
    const val LIMIT_TIME = "live_limit_time"
    const val LIMIT_COUNT = "live_limit_count"
    const val LIMIT_REACHED = "live_limit_reached"

    /** 알림 -> 사용자 문구 키. NONE이면 null. */
    fun noticeKey(notice: LiveNotice): String? = when (notice) {
        // NONE gives null, so the caller has no notice text to show.
        LiveNotice.NONE -> null
        LiveNotice.WAITING -> "live_err_waiting"
        LiveNotice.SESSION_ACTIVE -> "live_err_sessionActive"
        LiveNotice.QUOTA -> "live_err_quota"
        LiveNotice.STORAGE -> "live_err_storage"
        LiveNotice.RATE_LIMITED -> "live_err_rate"
        LiveNotice.UNAUTHORIZED -> "live_err_unauthorized"
        LiveNotice.FORBIDDEN -> "live_err_forbidden"
        LiveNotice.CONSENT_WITHDRAWN -> "live_err_consentWithdrawn"
        LiveNotice.UNAVAILABLE -> "live_err_unavailable"
        LiveNotice.RECORDER -> "live_err_recorder"
        LiveNotice.LOCAL_IO -> "live_err_local"
        LiveNotice.EXPIRED -> "live_err_expired"
        // The when has no else branch, so adding a LiveNotice value stops this from compiling
        // until a key is added.
        LiveNotice.GENERIC -> "live_err_generic"
    }
}
