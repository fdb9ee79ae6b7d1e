package com.dalvitro.evovoice.requirements

/**
 * Recording 배지 상태 (읽기 전용).
 *
 * 알 수 없음/누락은 PROCESSING 으로 처리한다.
 */
enum class LinkStatus {
    PENDING,
    PROCESSING,
    DONE,
    FAILED,
    ;

    /** pending/processing = 아직 처리 중. */
    val inProgress: Boolean get() = this == PENDING || this == PROCESSING

    /**
     * Unknown or missing text maps to PROCESSING, so an unrecognised status still counts as in
     * progress.
     */
    companion object {
        /** null/unknown → PROCESSING. */
        fun of(text: String?): LinkStatus =
            when (text) {
                "pending" -> PENDING
                "processing" -> PROCESSING
                "done" -> DONE
                "failed" -> FAILED
                else -> PROCESSING
            }
    }
}
