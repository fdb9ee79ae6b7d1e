package com.dalvitro.evovoice.feedback

/** 피드백 종류 — 와이어 `kind`(버그/개선). */
enum class FeedbackKind(val wire: String) {
    /**
     * The wire strings are what goes into `kind`; renaming an entry leaves them unchanged.
     */
    BUG("bug"),

    IMPROVEMENT("improvement"),
}
