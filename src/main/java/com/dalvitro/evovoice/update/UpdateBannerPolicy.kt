package com.dalvitro.evovoice.update

object UpdateBannerPolicy {

    fun banner(baseUrl: String?, check: UpdateCheck?, downloadedVersion: String?): UpdateBanner {
        if (!UpdatePolicy.visible(baseUrl)) return UpdateBanner.None
        val v = check?.newerVersion ?: return UpdateBanner.None
        // Ready only when the downloaded version matches the newer one; an older download still
        // shows Available.
        return if (v == downloadedVersion) UpdateBanner.Ready(v) else UpdateBanner.Available(v)
    }

    /** Launch the install only when auto-install is on and the update is ready,
     *  and either the user tapped the notification or the app is in the
     *  foreground and has not already prompted for this version. */
    fun shouldLaunchInstall(
        settings: AutoUpdateSettings,
        banner: UpdateBanner,
        appInForeground: Boolean,
        alreadyPrompted: String? = null,
        tappedNotification: Boolean = false,
    ): Boolean {
        if (!settings.autoInstall || banner !is UpdateBanner.Ready) return false
        if (tappedNotification) return true
        // A tap skips the foreground and already-prompted checks; a null alreadyPrompted never
        // matches, so the first check prompts.
        return appInForeground && alreadyPrompted != banner.version
    }
}
