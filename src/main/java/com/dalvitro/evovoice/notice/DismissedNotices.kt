package com.dalvitro.evovoice.notice

import com.dalvitro.evovoice.auth.KeyValueStore

/**
 * The notices the user dismissed on this device, kept as one key of `,`-joined recording ids
 * (safe ids hold no comma). The inbox leaves them out of its list.
 */
class DismissedNotices(private val store: KeyValueStore) {

    fun ids(): Set<String> =
        store.get(KEY)?.split(',')?.filter { it.isNotEmpty() }?.toSet() ?: emptySet()

    fun contains(recordingId: String): Boolean = recordingId in ids()

    fun add(recordingId: String) = addAll(listOf(recordingId))

    @Synchronized
    fun addAll(recordingIds: Collection<String>) {
        store.put(mapOf(KEY to (ids() + recordingIds).joinToString(",")))
    }

    fun clear() = store.remove(setOf(KEY))

    override fun toString(): String = "DismissedNotices"

    companion object {
        const val KEY = "notices_dismissed"
    }
}
