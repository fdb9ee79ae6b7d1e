package com.dalvitro.evovoice.ui

/** What the version-info panel shows in its update row. */
internal enum class LoginUpdateView {
    /**
     * HIDDEN applies whenever the update row is off, regardless of check state.
     */
    HIDDEN,
    CHECKING,
    UP_TO_DATE,
    UNKNOWN,
    AVAILABLE_INSTALL,
    AVAILABLE_OPEN,
    DOWNLOADING,
    LAUNCHED,
    INSTALL_FAILED
}
