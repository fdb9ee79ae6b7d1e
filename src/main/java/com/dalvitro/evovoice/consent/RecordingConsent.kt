/*
 * Stores the user's recording consent as a version and a timestamp in a KeyValueStore. record
 * writes the configured current version, and isCurrent compares the stored version against it.
 */
package com.dalvitro.evovoice.consent

import com.dalvitro.evovoice.auth.KeyValueStore

class RecordingConsent(
    private val store: KeyValueStore,
    private val currentVersion: Int = CURRENT_VERSION,
) {

    val isCurrent: Boolean
        get() = (store.get(VERSION_KEY)?.toIntOrNull() ?: 0) >= currentVersion

    fun record(nowEpochSeconds: Long) {
        store.put(
            mapOf(
                VERSION_KEY to currentVersion.toString(),
                AT_KEY to nowEpochSeconds.toString(),
            ),
        )
    }

    fun version(): Int? = store.get(VERSION_KEY)?.toIntOrNull()

    fun consentedAt(): Long? = store.get(AT_KEY)?.toLongOrNull()

    fun clear() {
        // Removes both keys, so isCurrent becomes false and consentedAt returns null.
        store.remove(setOf(VERSION_KEY, AT_KEY))
    }

    override fun toString(): String = "RecordingConsent(current=$isCurrent)"

    companion object {
        const val VERSION_KEY = "consent_version"
        const val AT_KEY = "consent_at"
        const val CURRENT_VERSION = 2
    }
}
