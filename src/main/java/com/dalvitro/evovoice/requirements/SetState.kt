package com.dalvitro.evovoice.requirements

/** Load state of one set. Pure data. */
enum class SetState {
    /**
     * Declaration order fixes ordinals; reordering changes anything that relies on them.
     */
    LOADING,

    POLLING,

    READY,

    FAILED,

    OFFLINE,

    NOT_FOUND,
}
