/*
 * A status snapshot of a live session, holding received and missing segment indices and the
 * summary status, plus a derived count of segments received without a gap.
 */
package com.dalvitro.evovoice.live

data class LiveStatus(
    val status: String,
    val received: List<Int>,
    val segmentCount: Int?,
    val missingSegments: List<Int>,
    val summaryStatus: SummaryStatus,
    val expiresAt: Long?,
) {
    val isLive: Boolean get() = status == "live"

    /** Length of the gap-free prefix of received segment indices. */
    val contiguousReceived: Int
        get() {
            var n = 0
            for (i in received) {
                // Duplicates and smaller indices are skipped, so [0,1,3] gives 2 and [0,0,1] gives
                // 2, but an index above n ends the scan, so unsorted [1,0] gives 0.
                if (i == n) n++ else if (i > n) break
            }
            return n
        }

    override fun toString() = "LiveStatus(status=$status, received=${received.size})"
}
