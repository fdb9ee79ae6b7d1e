package com.dalvitro.evovoice.live

/**
 * Home Live 진입점 가용성 상태.
 */
class LiveAvailability {
    /** Home에 Live 진입점을 렌더할 수 있으면 true. */
    var available: Boolean = true
        private set

    /**
     * The sequence is markUnavailable, then a first Home entry that keeps it hidden and arms, then
     * a second entry that shows it again.
     */
    private var retryArmed: Boolean = false

    /** Live 진입점을 숨기고, 다음 Home 진입을 한 번 건너뛴 뒤 다시 허용한다. */
    fun markUnavailable() {
        available = false
        retryArmed = false
    }

    /** Home 진입 시 호출. available이면 no-op. 한 번 막혔다면 첫 진입은 건너뛰어(숨김 유지)
     *  다음 진입에서 다시 렌더하도록 허용한다. */
    fun onHomeEntered() {
        if (available) return
        if (retryArmed) {
            available = true
            retryArmed = false
        } else {
            retryArmed = true
        }
    }
}
