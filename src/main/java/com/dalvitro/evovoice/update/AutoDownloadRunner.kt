package com.dalvitro.evovoice.update

import java.io.File

/**
 * One tick of the auto-download flow: "check → skip-if-downloaded →
 * policy-gate → download".
 *
 * [onDownloaded] fires once with the version after a successful download.
 */
object AutoDownloadRunner {

    enum class Outcome { SKIPPED, ALREADY_READY, DOWNLOADED, FAILED }

    fun run(
        settings: AutoUpdateSettings,
        baseUrl: String?,
        installedCode: Int,
        client: UpdateClient,
        device: DeviceConditions,
        destDir: File,
        onDownloaded: (version: String) -> Unit = {},
    ): Outcome {
        // Channel gate and toggle first, before any network check.
        if (!UpdatePolicy.visible(baseUrl) || !settings.autoDownload) return Outcome.SKIPPED

        val check = client.check(installedCode)
        val version = check.newerVersion ?: return Outcome.SKIPPED
        // This runs before the device gate, so an existing APK reports ALREADY_READY even when the
        // network is metered or the device is unplugged.
        if (UpdateClient.isDownloaded(destDir, version))
            return Outcome.ALREADY_READY
        // alreadyDownloaded is false because the file check above just failed. Visibility and the
        // toggle are re-evaluated here.
        if (!AutoDownloadPolicy.shouldDownload(
                settings, baseUrl, check, device, alreadyDownloaded = false,
            )
        ) return Outcome.SKIPPED
        return when (client.download(version, destDir)) {
            is UpdateClient.Result.Success -> {
                // This fires only on Success. A Failure returns FAILED without calling it.
                onDownloaded(version)
                Outcome.DOWNLOADED
            }
            is UpdateClient.Result.Failure -> Outcome.FAILED
        }
    }
}
