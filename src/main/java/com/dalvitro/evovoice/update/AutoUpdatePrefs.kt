/*
 * Saves the auto-update toggles as "true"/"false" text in a KeyValueStore and rebuilds
 * AutoUpdateSettings from them. It also keeps the version that was last notified as a separate
 * string. A blank stored version reads back as null.
 */
package com.dalvitro.evovoice.update

import com.dalvitro.evovoice.auth.KeyValueStore

/**
 * Persists the auto-update toggles and the "already notified" marker.
 * Backed by the [KeyValueStore] seam.
 */
class AutoUpdatePrefs(private val store: KeyValueStore) {

    /**
     * Each toggle falls back on its own to the AutoUpdateSettings default, so a store holding only
     * auto_install still gets autoDownload true.
     */
    fun read(): AutoUpdateSettings {
        val defaults = AutoUpdateSettings()
        return AutoUpdateSettings(
            autoDownload = store.get(KEY_DOWNLOAD).toBoolOr(defaults.autoDownload),
            autoInstall = store.get(KEY_INSTALL).toBoolOr(defaults.autoInstall),
            systemNotification = store.get(KEY_NOTIFY).toBoolOr(defaults.systemNotification),
        )
    }

    /** The version for which "update ready" was already shown. */
    fun lastNotifiedVersion(): String? = store.get(KEY_NOTIFIED)?.takeIf { it.isNotBlank() }

    fun markNotified(version: String) {
        store.put(mapOf(KEY_NOTIFIED to version))
    }

    /**
     * Puts all three toggles in one map and leaves the notified marker untouched.
     */
    fun write(settings: AutoUpdateSettings) {
        store.put(mapOf(
            KEY_DOWNLOAD to settings.autoDownload.toString(),
            KEY_INSTALL to settings.autoInstall.toString(),
            KEY_NOTIFY to settings.systemNotification.toString(),
        ))
    }

    /**
     * Only exact lowercase text matches, so "TRUE", "1" or null all give the default.
     */
    private fun String?.toBoolOr(default: Boolean) = when (this) {
        "true" -> true
        "false" -> false
        else -> default
    }

    override fun toString() = "AutoUpdatePrefs"

    /**
     * These strings are the stored names, so renaming one hides any value already saved under it.
     */
    private companion object {
        const val KEY_DOWNLOAD = "auto_download"
        const val KEY_INSTALL = "auto_install"
        const val KEY_NOTIFY = "system_notification"
        const val KEY_NOTIFIED = "notified_version"
    }
}
