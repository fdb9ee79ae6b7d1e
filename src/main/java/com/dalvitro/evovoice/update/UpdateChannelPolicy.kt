package com.dalvitro.evovoice.update

/** Picks the update channel from the installer package + whether the updates
 *  URL is visible. Play installs are routed to Play; everything else falls
 *  back to the URL, or to nothing when the URL is not visible. */
object UpdateChannelPolicy {
    const val PLAY_STORE_PACKAGE = "com.android.vending"

    /**
     * A null installer is never treated as Play.
     */
    fun isPlayInstall(installer: String?): Boolean = installer == PLAY_STORE_PACKAGE

    /**
     * Play wins even when the URL is visible, so Play installs never get the URL surface.
     */
    fun choose(installer: String?, urlVisible: Boolean): UpdateChannel = when {
        isPlayInstall(installer) -> UpdateChannel.PLAY
        urlVisible -> UpdateChannel.URL
        else -> UpdateChannel.NONE
    }
}
