package com.dalvitro.evovoice.device

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

import androidx.core.content.FileProvider

import java.io.File

/**
 * Installs a downloaded release APK.
 */
internal object ApkInstaller {
    /** Where downloaded APKs are kept. */
    fun downloadDir(context: Context): File = File(context.cacheDir, "updates")

    /** Whether this app may be asked to install packages right now. */
    fun canRequestPackageInstalls(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    /**
     * Opens this app's "install unknown apps" settings so the user can grant it.
     *
     * A failure to open the settings is ignored.
     */
    fun openInstallSettings(context: Context) {
        // NEW_TASK is needed because the context may not be an Activity; the package URI opens the
        // screen for this app only.
        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(intent) }
    }

    /** Opens the system installer on [apk]. Returns `false` if the installer could not be started. */
    fun launchInstall(context: Context, apk: File): Boolean {
        // The authority must match a FileProvider declared as "<packageName>.updates". This call
        // sits outside runCatching, so its exception for a file outside the provider's paths
        // propagates instead of returning false.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.updates", apk)
        // The read grant lets the installer open the content URI, which it could not read
        // otherwise.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return runCatching { context.startActivity(intent) }.isSuccess
    }

    /**
     * Opens the system notification settings for this app, falling back to the app's details page.
     *
     * Returns `false` if neither could be opened, so the caller can tell the user.
     */
    fun openNotificationSettings(context: Context): Boolean {
        val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val opened = runCatching { context.startActivity(intent) }
        // The details page is tried only when the notification settings screen cannot be started.
        if (opened.isSuccess) return true

        // Fall back to this app's details page.
        val details = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return runCatching { context.startActivity(details) }.isSuccess
    }
}
