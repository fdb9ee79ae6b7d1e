package com.dalvitro.evovoice.live

/** UI state of the live summary panel. */
data class LiveSummaryUi(
    val visible: Boolean,
    val status: SummaryStatus,
    val text: String?,
    val items: List<ActionItem>,
    val longWait: Boolean,
) {
    /**
     * Leaves out text and item contents; only the item count is printed.
     */
    override fun toString() =
        "LiveSummaryUi(visible=$visible, status=$status, items=${items.size})"
}
