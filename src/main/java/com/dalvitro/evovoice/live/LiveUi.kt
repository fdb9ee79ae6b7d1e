package com.dalvitro.evovoice.live

/**
 * Everything the screen needs, in one immutable object.
 */
data class LiveUi(
    val phase: LivePhase,
    val elapsedSec: Int,
    val made: Int,
    val sent: Int,
    val pending: Int,
    val notice: LiveNotice,
    val limit: LiveLimits.State,
    val minutesLeft: Int,
    val lines: List<LiveLine>,
    val recordingId: String?,
    val missing: Int,
    val summary: LiveSummaryUi,
    val canStop: Boolean,
    val canLeave: Boolean,
) {
    /** True while the notice is [LiveNotice.WAITING]. */
    val waiting: Boolean get() = notice == LiveNotice.WAITING

    /**
     * Prints only a few fields, so logs stay short and leave out the transcript lines and
     * recording id.
     */
    override fun toString(): String = "LiveUi($phase, made=$made, sent=$sent, notice=$notice)"
}
