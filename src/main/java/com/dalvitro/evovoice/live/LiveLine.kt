package com.dalvitro.evovoice.live

/** One Live transcript line. [tentative]=true means the line is not
 *  confirmed yet and may be replaced or removed. */
data class LiveLine(
    val index: Int,
    val text: String,
    val tentative: Boolean,
) {
    /** Excludes the transcript text so it does not leak to logs. */
    override fun toString(): String = "LiveLine(index=$index, tentative=$tentative)"
}
