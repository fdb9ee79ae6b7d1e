/*
 * Holds the result of ending a live session. Its toString shows only counts, never the recording
 * id.
 */
package com.dalvitro.evovoice.live

data class LiveEnd(
    val recordingId: String,
    val segmentCount: Int,
    val missingSegments: List<Int> = emptyList(),
    val summaryStatus: SummaryStatus = SummaryStatus.NONE,
) {
    // recordingId 없이 카운트만 노출한다.
    override fun toString(): String = "LiveEnd(count=$segmentCount, missing=${missingSegments.size})"
}
