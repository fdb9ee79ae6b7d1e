package com.dalvitro.evovoice.device

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** Entry points into the system settings screens for this app. */
object SystemSettings {

    /**
     * Open this app's system notification settings, falling back to the app details screen;
     * false if neither could be opened.
     */
    fun openNotificationSettings(context: Context): Boolean {
        // NEW_TASK is set because context may not be an Activity.
        val perApp = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // startActivity throws when no screen handles the intent; runCatching turns that into the
        // fallback below.
        if (runCatching { context.startActivity(perApp) }.isSuccess) return true
        val details = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:${context.packageName}"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return runCatching { context.startActivity(details) }.isSuccess
    }
}
