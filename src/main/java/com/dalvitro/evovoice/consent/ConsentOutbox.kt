/*
 * Persists one unsent consent change, either an acceptance or a withdrawal, in three KeyValueStore
 * keys until it is delivered. Each save replaces the previous entry, so only the latest change is
 * kept. A sender reads it with pending, sends it, then calls clearIfStill, so a change saved in
 * the meantime is not lost. Every method is synchronized on the instance.
 */
package com.dalvitro.evovoice.consent

import com.dalvitro.evovoice.auth.KeyValueStore

class ConsentOutbox(private val store: KeyValueStore) {

    @Synchronized
    fun save(version: Int, acceptedAtEpochSeconds: Long) {
        // WITHDRAWN_KEY is passed to update apart from the written values; pending reads anything
        // other than "1" there as an acceptance.
        store.update(
            setOf(WITHDRAWN_KEY),
            mapOf(
                VERSION_KEY to version.toString(),
                AT_KEY to acceptedAtEpochSeconds.toString(),
            ),
        )
    }

    @Synchronized
    fun saveWithdrawal(version: Int, withdrawnAtEpochSeconds: Long) {
        store.put(
            mapOf(
                VERSION_KEY to version.toString(),
                AT_KEY to withdrawnAtEpochSeconds.toString(),
                WITHDRAWN_KEY to "1",
            ),
        )
    }

    @Synchronized
    fun pending(): Pending? {
        // A missing or non-numeric version or timestamp means nothing is pending; for example,
        // "abc" yields null.
        val version = store.get(VERSION_KEY)?.toIntOrNull() ?: return null
        val at = store.get(AT_KEY)?.toLongOrNull() ?: return null
        return Pending(
            version = version,
            atEpochSeconds = at,
            withdrawn = (store.get(WITHDRAWN_KEY) == "1"),
        )
    }

    @Synchronized
    fun clear() {
        store.remove(KEYS)
    }

    @Synchronized
    fun clearIfStill(sent: Pending) {
        // Clears only when the stored entry still equals what was sent, field by field.
        if (sent.sameAs(pending())) clear()
    }

    class Pending(
        val version: Int,
        val atEpochSeconds: Long,
        val withdrawn: Boolean = false,
    ) {
        internal fun sameAs(other: Pending?): Boolean =
            other != null &&
                other.version == version &&
                other.atEpochSeconds == atEpochSeconds &&
                other.withdrawn == withdrawn

        /**
         * Hides the field values from logs.
         */
        override fun toString(): String = "Pending"
    }

    override fun toString(): String = "ConsentOutbox"

    companion object {
        const val VERSION_KEY = "consent_unsent_version"
        const val AT_KEY = "consent_unsent_at"
        const val WITHDRAWN_KEY = "consent_unsent_withdrawn"
        private val KEYS = setOf(VERSION_KEY, AT_KEY, WITHDRAWN_KEY)
    }
}
