/*
 * Runs update checks, downloads and installs for an activity. Each operation returns without
 * calling back when no base URL is configured. Otherwise its network and file work runs on one
 * background thread, in submission order, and the result is posted back on the UI thread. Each
 * task builds a fresh UpdateClient from newHttp and signing, so provider changes apply to later
 * calls. close stops the worker from taking new tasks.
 */
package com.dalvitro.evovoice.update

import android.app.Activity
import java.util.concurrent.Executors

class InstallUpdateFeature(
    private val activity: Activity,
    private val baseUrlProvider: () -> String? = { UpdateConfig.baseUrl },
    private val newHttp: () -> UpdateHttp = { HttpsUpdateHttp() },
    private val installer: ApkInstallPort = ApkInstallPort.system(activity),
    private val signing: () -> UpdateSigning = { UpdateConfig.signing() },
) : UpdateFeature {

    // One thread keeps checks and downloads from overlapping on the shared download directory.
    private val worker = Executors.newSingleThreadExecutor()

    override val baseUrl: String? get() = baseUrlProvider()
    override val enabled: Boolean get() = baseUrl != null
    override val canInstall: Boolean = true

    override fun schedule(settings: AutoUpdateSettings) =
        UpdateDownloadScheduler.apply(activity.applicationContext, settings, baseUrl)

    override fun check(onResult: (UpdateCheck) -> Unit) {
        val base = baseUrl ?: return
        worker.execute {
            val result = UpdateClient(base, newHttp(), signing()).check(installedVersionCode(activity))
            activity.runOnUiThread { onResult(result) }
        }
    }

    override fun checkAtStart(onResult: (UpdateCheck, ready: String?) -> Unit) {
        val base = baseUrl ?: return
        worker.execute {
            val client = UpdateClient(base, newHttp(), signing())
            val result = client.check(installedVersionCode(activity))
            val newer = result.newerVersion
            // Set only when a newer version exists and its file is already in the download
            // directory.
            val ready = newer?.takeIf { UpdateClient.isDownloaded(installer.downloadDir(), it) }
            activity.runOnUiThread { onResult(result, ready) }
        }
    }

    override fun findDownloaded(onResult: (UpdateCheck, ready: String?) -> Unit) {
        baseUrl ?: return
        worker.execute {
            val apk = UpdateClient.downloadedNewerThan(installer.downloadDir(), installedVersionCode(activity))
                ?: return@execute
            val check = UpdateCheck(UpdateState.NEWER_AVAILABLE, apk)
            activity.runOnUiThread { onResult(check, apk.version) }
        }
    }

    override fun openUpdatePage() = Unit

    override fun install(version: String, onState: (InstallState) -> Unit) {
        val base = baseUrl ?: return
        worker.execute {
            val result = UpdateClient(base, newHttp(), signing()).download(version, installer.downloadDir())
            activity.runOnUiThread {
                when (result) {
                    is UpdateClient.Result.Failure -> onState(InstallState.Failed(result.reason))
                    is UpdateClient.Result.Success -> when {
                        // Permission is checked only after a successful download; without it,
                        // settings are opened and INSTALL_PERMISSION is reported instead of
                        // launching.
                        !installer.canRequestPackageInstalls() -> {
                            installer.openInstallSettings()
                            onState(InstallState.Failed(UpdateFailure.INSTALL_PERMISSION))
                        }
                        // launchInstall returning false maps to a LAUNCH failure.
                        installer.launchInstall(result.file) -> onState(InstallState.Launched)
                        else -> onState(InstallState.Failed(UpdateFailure.LAUNCH))
                    }
                }
            }
        }
    }

    override fun close() {
        // Queued tasks still finish, but any later call that submits work is rejected by the
        // executor.
        worker.shutdown()
    }

    override fun toString(): String = "InstallUpdateFeature"
}
