/*
 * Pairs an update check's state with the optional latest release, exposing a version only when it
 * is newer.
 */
package com.dalvitro.evovoice.update

/** The result of an update check. */
data class UpdateCheck(
    val state: UpdateState,
    val latest: LatestVersion? = null,
) {
    /**
     * Null in every other state, and also when latest is absent despite NEWER_AVAILABLE.
     */
    val newerVersion: String? get() = if (state == UpdateState.NEWER_AVAILABLE) latest?.version else null

    companion object {
        fun unknown() = UpdateCheck(UpdateState.UNKNOWN)
    }
}
