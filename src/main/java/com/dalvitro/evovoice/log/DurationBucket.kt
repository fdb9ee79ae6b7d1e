/*
 * Buckets a millisecond duration into six coarse ranges, each carrying the string written to log
 * fields.
 */
package com.dalvitro.evovoice.log

/** Coarse duration buckets for log fields. */
enum class DurationBucket(val wire: String) {
    UNDER_1S("<1s"),
    S_1_5("1-5s"),
    S_5_30("5-30s"),
    S_30_2M("30s-2m"),
    M_2_10("2m-10m"),
    OVER_10M(">10m");

    companion object {
        fun of(millis: Long): DurationBucket = when {
            millis < 1_000L -> UNDER_1S
            millis < 5_000L -> S_1_5
            millis < 30_000L -> S_5_30
            millis < 120_000L -> S_30_2M
            // Inclusive upper edge: exactly 600000 ms stays 2m-10m; only longer durations become
            // >10m.
            millis <= 600_000L -> M_2_10
            else -> OVER_10M
        }
    }
}
