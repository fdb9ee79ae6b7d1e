package com.dalvitro.evovoice.session

/**
 * 결과 폴링 일정. 15초‖30초‖60초로 시작, 이후 60초 고정 간격.
 * `stopAfterMs`(기본 10분) 경과 후엔 `due`가 항상 false이고 `isLongStay`가 true가 된다.
 */
class PollSchedule(
    private val intervalsMs: List<Long> = listOf(15_000L, 30_000L, 60_000L),
    private val stopAfterMs: Long = 600_000L,
) {
    private var enteredAt: Long = 0
    private var nextDueAt: Long = 0
    private var index: Int = 0

    fun start(nowMs: Long) {
        enteredAt = nowMs
        // The first due() call after start polls immediately.
        nextDueAt = nowMs
        index = 0
    }

    /** enteredAt 기준 stopAfterMs 경과 여부. */
    fun isLongStay(nowMs: Long): Boolean = nowMs - enteredAt >= stopAfterMs

    /** 지금 한 번 폴링할 시점인가. 긴 대기 상태면 항상 false(폴링 중단). true면 다음 간격을 예약한다. */
    fun due(nowMs: Long): Boolean {
        if (isLongStay(nowMs)) return false
        if (nowMs < nextDueAt) return false
        // Past the end of the list the last interval repeats. With the defaults, polls fall at 0s,
        // 15s, 45s, 105s and then every 60s.
        nextDueAt = nowMs + intervalsMs[minOf(index, intervalsMs.size - 1)]
        index++
        return true
    }
}
