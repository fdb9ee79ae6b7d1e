/*
 * An indexed piece of live text, and toString leaves the text out.
 */
package com.dalvitro.evovoice.live

data class LiveSegment(
    val segmentIndex: Int,
    val text: String,
    val `final`: Boolean,
) {
    override fun toString() = "LiveSegment(index=$segmentIndex, final=${`final`})"
}
