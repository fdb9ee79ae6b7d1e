package com.dalvitro.evovoice.requirements

/** Failure classes for the set routes. */
enum class SetFailure { UNAUTHORIZED, OFFLINE, FEATURE_OFF, NOT_FOUND, NOT_OWNER, NOT_READY,
    /**
     * SetFlow treats every failure except UNAUTHORIZED, NOT_FOUND and OFFLINE the same way.
     */
    ALREADY_LINKED, LINK_LIMIT, SET_LIMIT, INVALID, CONFLICT, SERVER }
