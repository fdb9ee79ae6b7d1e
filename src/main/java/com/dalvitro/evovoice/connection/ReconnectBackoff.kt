package com.dalvitro.evovoice.connection

/**
 * Retry delays after a connection loss: 1 s doubling per step up to 30 s, scaled by a jitter of
 * 0.5..1.
 */
object ReconnectBackoff {
    private const val BASE_MILLIS = 1_000L
    private const val MAX_MILLIS = 30_000L

    /** Jitter in [0, 1) from the clock; not random enough for anything but spreading retries. */
    fun clockFraction(): Double = (System.nanoTime() and 0xFFFFF) / 1_048_576.0

    fun delayMillis(step: Int, random: () -> Double): Long {
        val ladder = BASE_MILLIS shl step.coerceIn(0, 5)
        return (ladder.coerceAtMost(MAX_MILLIS) * (0.5 + 0.5 * random())).toLong()
    }
}
