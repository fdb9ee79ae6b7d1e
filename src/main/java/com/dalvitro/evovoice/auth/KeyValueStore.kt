package com.dalvitro.evovoice.auth

/** Minimal string key-value store. */
interface KeyValueStore {
    fun get(key: String): String?

    fun put(values: Map<String, String>)

    fun remove(keys: Set<String>)

    /**
     * Removes [keysToRemove], then stores [values].
     */
    fun update(keysToRemove: Set<String>, values: Map<String, String>) {
        // Removal runs first, so a key in both sets ends up stored.
        remove(keysToRemove)
        put(values)
    }
}
