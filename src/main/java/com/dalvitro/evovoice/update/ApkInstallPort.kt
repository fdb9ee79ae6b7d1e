package com.dalvitro.evovoice.update

import android.content.Context
import com.dalvitro.evovoice.device.ApkInstaller
import java.io.File

/**
 * Port over the device operations the install step needs (download dir + the
 * install handoff). The real binding delegates to [ApkInstaller].
 */
interface ApkInstallPort {
    /**
     * The device binding decides which directory this is.
     */
    fun downloadDir(): File
    fun canRequestPackageInstalls(): Boolean
    fun openInstallSettings()
    /** Launches the system installer; returns false if it could not be started. */
    fun launchInstall(apk: File): Boolean

    companion object {
        /** The production port backed by [ApkInstaller]. */
        fun system(context: Context): ApkInstallPort = object : ApkInstallPort {
            // The object captures [context] and forwards every call to [ApkInstaller] unchanged,
            // adding no behaviour of its own.
            override fun downloadDir() = ApkInstaller.downloadDir(context)
            override fun canRequestPackageInstalls() = ApkInstaller.canRequestPackageInstalls(context)
            override fun openInstallSettings() = ApkInstaller.openInstallSettings(context)
            override fun launchInstall(apk: File) = ApkInstaller.launchInstall(context, apk)
        }
    }
}
