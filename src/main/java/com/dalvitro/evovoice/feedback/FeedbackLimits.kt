package com.dalvitro.evovoice.feedback

/**
 * bug_report 요청 필드 길이 한계.
 */
object FeedbackLimits {
    /** `title`=도출 1라인 ≤200. */
    const val TITLE_MAX = 200

    /** `body` = 사용자 텍스트 + 진단 메타 노트. */
    const val BODY_MAX = 16_384

    /** version/os 페이로드 필드. */
    const val FIELD_MAX = 100

    /** 사용자 텍스트(본문보다 작음 — 진단 노트 공간). */
    const val TEXT_MAX = 4_000

    /** 텍스트 첫 줄에서 도출된 제목 길이. */
    const val TITLE_FROM_TEXT = 60
}
