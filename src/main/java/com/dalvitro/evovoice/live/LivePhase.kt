package com.dalvitro.evovoice.live

/** Screen/session phase of a Live recording. */
enum class LivePhase {
    /**
     * Adding an entry forces every exhaustive when over LivePhase to handle it.
     */
    IDLE,
    STARTING,
    RECORDING,
    FINISHING,
    FINISHED,
    START_FAILED,
    RECOVERING,
}
