package com.dalvitro.evovoice.update

/**
 * The user's auto-update toggles. Defaults:
 *  - [autoDownload] on — fetch a newer APK in the background;
 *  - [autoInstall]  off — installing is opt-in;
 *  - [systemNotification] on — show a system notification.
 */
data class AutoUpdateSettings(
    val autoDownload: Boolean = true,
    val autoInstall: Boolean = false,
    val systemNotification: Boolean = true,
)
