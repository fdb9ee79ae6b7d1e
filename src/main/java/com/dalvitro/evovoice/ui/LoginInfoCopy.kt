package com.dalvitro.evovoice.ui

/**
 * The info module's visible copy keys: exactly the two version labels, and no more.
 */
internal object LoginInfoCopy {
    /**
     * Both keys must stay in ALL_KEYS, the screen's complete visible set.
     */
    const val OPEN = "login_versionInfo"
    const val HINT = "login_versionInfo_hint"

    /** The screen's complete visible set. */
    val ALL_KEYS: List<String> = listOf(OPEN, HINT)
}
