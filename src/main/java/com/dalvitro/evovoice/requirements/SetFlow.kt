package com.dalvitro.evovoice.requirements

/**
 * Set detail + analyzing flow: load → fetch the set; if any link is still in progress
 * ([LinkStatus.inProgress]) → POLLING on a fixed cadence until all links are terminal → READY.
 *
 * No polling backoff, and a failed link never fails the set. UNAUTHORIZED never transitions a state;
 * it only stops polling. A safety cap ([maxPollMs]) marks the flow stalled rather than polling forever.
 *
 * A pure state machine driven by the caller's clock (`nowMs`), with no timer of its own.
 */
class SetFlow(
    private val source: RequirementSetsSource,
    val setId: String,
    private val intervalMs: Long = 5_000L,
    private val maxPollMs: Long = 180_000L, // safety cap on total polling time
) {
    var state: SetState = SetState.LOADING
        private set
    /** Last good detail — survives later failures so a found set never flips to an error state. */
    var detail: SetDetail? = null
        private set
    /** True once the safety cap is hit while still polling. */
    var stalled: Boolean = false
        private set
    /** A refresh failed while a detail was on screen; the detail stays up. */
    var inlineError: Boolean = false
        private set
    var unauthorized: Boolean = false
        private set

    private var enteredAt: Long = 0L
    private var lastAt: Long = 0L

    fun load(nowMs: Long) {
        // Restarting the window here means a refresh also restarts the safety cap and clears
        // stalled.
        enteredAt = nowMs
        lastAt = nowMs
        stalled = false
        inlineError = false
        // A reload with a detail already shown keeps the current state rather than dropping back
        // to LOADING.
        if (detail == null) state = SetState.LOADING
        fetch(nowMs)
    }

    fun refresh(nowMs: Long) = load(nowMs)

    /** Polls only on the poll-interval boundary. Returns whether a fetch fired. */
    fun tick(nowMs: Long): Boolean {
        if (state != SetState.POLLING || unauthorized) return false
        // With defaults, after a load at 0 ticks fetch at 5000…175000 (35 polls), and at 180000
        // the flow is stalled with state left as POLLING.
        if (nowMs - enteredAt >= maxPollMs) { stalled = true; return false }
        if (nowMs - lastAt < intervalMs) return false
        fetch(nowMs)
        return true
    }

    private fun fetch(nowMs: Long) {
        // Set before the call so a failed fetch still waits a full interval before the next tick.
        lastAt = nowMs
        when (val r = source.getSet(setId)) {
            is SetResult.Ok -> {
                detail = r.value
                inlineError = false
                // All links terminal → READY; still something in progress → POLLING.
                state = if (r.value.analyzing) SetState.POLLING else SetState.READY
            }
            is SetResult.Err -> onError(r.failure)
        }
    }

    private fun onError(failure: SetFailure) {
        val hasDetail = detail != null
        when (failure) {
            // Nothing here clears this flag, so ticks stay off for this flow even after load.
            SetFailure.UNAUTHORIZED -> unauthorized = true
            SetFailure.NOT_FOUND -> state = SetState.NOT_FOUND
            // With a detail on screen offline shows the inline error; without one it gets its own state.
            SetFailure.OFFLINE -> if (hasDetail) inlineError = true else state = SetState.OFFLINE
            else -> if (hasDetail) inlineError = true else state = SetState.FAILED
        }
    }

    /** Content-free: the state name only. */
    override fun toString(): String = "SetFlow($state)"
}
