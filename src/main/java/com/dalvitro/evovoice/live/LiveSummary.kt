/*
 * A summary result with its status, where the text defaults to null and the action items to an
 * empty list.
 */
package com.dalvitro.evovoice.live

data class LiveSummary(
    val status: SummaryStatus,
    val summary: String? = null,
    val actionItems: List<ActionItem> = emptyList(),
) {
    override fun toString() = "LiveSummary(status=$status, items=${actionItems.size})"
}
