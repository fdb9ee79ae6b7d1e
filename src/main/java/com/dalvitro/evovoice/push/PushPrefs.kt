package com.dalvitro.evovoice.push

import com.dalvitro.evovoice.auth.KeyValueStore
import com.dalvitro.evovoice.notice.NoticeApi
import java.util.UUID

/**
 * Push-internal preferences state.
 *
 * - [deviceId]: stable per device.
 * - [consentWithdrawn]: set on consent withdrawal, cleared on re-consent.
 * - [permissionAsked]: POST_NOTIFICATIONS request-once flag.
 */
class PushPrefs(
    private val store: KeyValueStore,
    private val newId: () -> String = { UUID.randomUUID().toString() },
) {

    /** Returns the stable device id, creating and persisting one on first use. */
    @Synchronized
    fun deviceId(): String {
        // A stored value that fails isSafeId counts as absent and is overwritten below.
        val stored = store.get(DEVICE_ID_KEY)?.takeIf { NoticeApi.isSafeId(it) }
        if (stored != null) return stored
        // Missing or unsafe stored id: create and persist a new one.
        val id = newId()
        // Persisted before returning, so registration and unregistration send the same id.
        // @Synchronized stops two first calls from creating different ids.
        store.put(mapOf(DEVICE_ID_KEY to id))
        return id
    }

    // Any value other than "1", including an absent key, reads as false.
    fun consentWithdrawn(): Boolean = store.get(WITHDRAWN_KEY) == "1"

    fun setConsentWithdrawn(value: Boolean) {
        if (value) {
            store.put(mapOf(WITHDRAWN_KEY to "1"))
        } else {
            store.remove(setOf(WITHDRAWN_KEY))
        }
    }

    fun permissionAsked(): Boolean = store.get(ASKED_KEY) == "1"

    fun markPermissionAsked() {
        store.put(mapOf(ASKED_KEY to "1"))
    }

    override fun toString(): String = "PushPrefs" // 저장값 echo 금지

    private companion object {
        const val DEVICE_ID_KEY = "push_device_id"
        const val WITHDRAWN_KEY = "push_consent_withdrawn"
        const val ASKED_KEY = "push_permission_asked"
    }
}
