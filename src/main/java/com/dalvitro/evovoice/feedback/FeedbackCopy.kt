/*
 * Holds the string-resource key names for the feedback screen, which ALL_KEYS lists together.
 * resultKey picks the result-card key for each FeedbackResult outcome, so every result FeedbackApi
 * produces has matching copy.
 */
package com.dalvitro.evovoice.feedback

/** 피드백 문구 문자열 키. */
object FeedbackCopy {
    const val TITLE = "feedback_title"
    const val OPEN = "feedback_open"
    const val OPEN_HINT = "feedback_openHint"
    const val KIND_BUG = "feedback_kind_bug"
    const val KIND_IMPROVEMENT = "feedback_kind_improvement"
    const val TEXT_LABEL = "feedback_text_label"
    const val TEXT_HINT = "feedback_text_hint"
    const val DIAGNOSTICS = "feedback_diagnostics"
    const val SEND = "feedback_send"
    const val SENDING = "feedback_sending"
    const val SENT = "feedback_sent"
    const val FAILED = "feedback_failed"
    const val OFFLINE = "feedback_offline"
    const val RATE_LIMITED = "feedback_rateLimited"
    const val UNAVAILABLE = "feedback_unavailable"

    /** 모든 피드백 문구 키. */
    val ALL_KEYS =
        listOf(
            TITLE, OPEN, OPEN_HINT, KIND_BUG, KIND_IMPROVEMENT,
            TEXT_LABEL, TEXT_HINT, DIAGNOSTICS, SEND, SENDING,
            SENT, FAILED, OFFLINE, RATE_LIMITED, UNAVAILABLE,
        )

    /** [FeedbackResult] → 해당 copy 키(결과 카드). */
    fun resultKey(result: FeedbackResult): String = when (result) {
        // The when has no else branch and is exhaustive over the sealed FeedbackResult, so any new
        // result type forces a new key mapping here.
        FeedbackResult.Sent -> SENT
        FeedbackResult.Offline -> OFFLINE
        FeedbackResult.RateLimited -> RATE_LIMITED
        FeedbackResult.Unavailable -> UNAVAILABLE
        FeedbackResult.Failed -> FAILED
    }
}
