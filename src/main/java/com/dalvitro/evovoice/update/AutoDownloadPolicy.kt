package com.dalvitro.evovoice.update

/**
 * Pure decision: download a newer APK only when the toggle is on, a newer
 * version was found, we haven't already downloaded it, AND the device is on
 * an unmetered network and charging. Gated behind [UpdatePolicy.visible].
 */
object AutoDownloadPolicy {
    /**
     * Any false condition blocks the download. Passing alreadyDownloaded = true always yields
     * false, so a caller that checked the file itself passes false.
     */
    fun shouldDownload(
        settings: AutoUpdateSettings,
        baseUrl: String?,
        check: UpdateCheck,
        device: DeviceConditions,
        alreadyDownloaded: Boolean,
    ): Boolean =
        UpdatePolicy.visible(baseUrl) &&
            settings.autoDownload &&
            check.newerVersion != null &&
            !alreadyDownloaded &&
            device.unmeteredNetwork &&
            device.charging
}
