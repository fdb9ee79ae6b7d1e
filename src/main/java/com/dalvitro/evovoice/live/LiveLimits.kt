package com.dalvitro.evovoice.live

/** Client-side limits of a Live recording and when to warn about them.
 *  [remainingMillis] combines [MAX_DURATION_MILLIS] with the server session expiry. */
object LiveLimits {

    /**
     * 4 hours = 14,400,000 ms.
     */
    const val MAX_DURATION_MILLIS = 4 * 3_600_000L

    const val MAX_SEGMENTS = 1_500

    /** Size cap for one segment. */
    const val MAX_SEGMENT_BYTES = 4 shl 20

    /** In the last 10 minutes, Live warns about remaining recording time. */
    const val WARN_MILLIS = 10 * 60_000L

    /** In the last 60 segments, Live warns about remaining segments. */
    const val WARN_SEGMENTS = 60

    /** [expiresAtMillis] is the Live session expiry from the server; the client
     *  caps it by its own maximum. Without it, the 4-hour cap is used. */
    fun remainingMillis(
        startedAtMillis: Long,
        expiresAtMillis: Long?,
        nowMillis: Long,
    ): Long {
        // A missing server expiry becomes Long.MAX_VALUE, so the client cap wins. Example: start
        // 1,000, expiry 3,601,000, so the deadline is 3,601,000.
        val deadline = minOf(
            startedAtMillis + MAX_DURATION_MILLIS,
            expiresAtMillis ?: Long.MAX_VALUE,
        )
        // Goes negative once the deadline has passed.
        return deadline - nowMillis
    }

    /** Full state of the Live limits. */
    enum class State { OK, NEAR_TIME, NEAR_SEGMENTS, REACHED }

    /** OK when both limits are comfortably away; NEAR_TIME/NEAR_SEGMENTS inside the
     *  warning window (time is checked first). REACHED when one of them is already
     *  used up. */
    fun state(remainingMillis: Long, segmentsMade: Int): State {
        // Negative when more than MAX_SEGMENTS were made; that still counts as REACHED.
        val leftSegments = MAX_SEGMENTS - segmentsMade
        return when {
            // Checked first so a used-up limit is never reported as only a warning.
            remainingMillis <= 0 || leftSegments <= 0 -> State.REACHED
            remainingMillis <= WARN_MILLIS -> State.NEAR_TIME
            leftSegments <= WARN_SEGMENTS -> State.NEAR_SEGMENTS
            else -> State.OK
        }
    }

    /** Minutes remaining for display, rounded up and at least 1. */
    fun minutesLeft(remainingMillis: Long): Int =
        ((remainingMillis.coerceAtLeast(0) + 59_999) / 60_000).toInt().coerceAtLeast(1)
}
