package com.dalvitro.evovoice.auth

import com.dalvitro.evovoice.notice.NameCipher
import java.util.Base64

/**
 * KeyValueStore decorator encrypting every value before it reaches the
 * decorated store.
 *
 * Storage format: `v1:` + Base64(ciphertext). Each value is bound to its key
 * as associated data, so an entry copied from another key does not open.
 *
 * Entries are swept on read: one that cannot be opened is removed from the
 * decorated store and reads as missing.
 */
class EncryptedKeyValueStore(
    private val backing: KeyValueStore,
    private val cipher: NameCipher,
) : KeyValueStore {

    override fun get(key: String): String? {
        val raw = backing.get(key) ?: return null
        // Once every attempt fails, the entry is deleted permanently, even after a cipher
        // exception.
        val opened = open(key, raw)
        if (opened == null) {
            // The stored value cannot be opened: drop it.
            backing.remove(setOf(key))
        }
        return opened
    }

    private fun open(key: String, raw: String): String? {
        // Only values in our sealed format open; anything else reads as missing.
        if (!raw.startsWith(PREFIX)) return null
        val blob = try {
            Base64.getDecoder().decode(raw.substring(PREFIX.length))
        } catch (e: IllegalArgumentException) {
            return null
        }
        // Try decryption up to ATTEMPTS times before giving up.
        repeat(ATTEMPTS) {
            // LOCK is shared by all instances, so every decryption runs one at a time.
            val opened = synchronized(LOCK) {
                try {
                    // Associated data is the key's UTF-8 bytes, as in update; an exception counts
                    // as a failed attempt.
                    cipher.decrypt(blob, key.toByteArray(Charsets.UTF_8))?.toString(Charsets.UTF_8)
                } catch (e: Exception) {
                    null
                }
            }
            if (opened != null) return opened
        }
        return null
    }

    override fun put(values: Map<String, String>) {
        update(emptySet(), values)
    }

    override fun update(keysToRemove: Set<String>, values: Map<String, String>) {
        // All values are sealed before the backing store is touched; one failure writes none.
        val sealed = try {
            values.mapValues { (key, value) ->
                PREFIX + Base64.getEncoder().encodeToString(
                    cipher.encrypt(value.toByteArray(Charsets.UTF_8), key.toByteArray(Charsets.UTF_8)),
                )
            }
        } catch (e: Exception) {
            // Encryption failed: remove the affected keys instead of writing plaintext.
            backing.remove(values.keys + keysToRemove)
            return
        }
        backing.update(keysToRemove, sealed)
    }

    override fun toString(): String = "EncryptedKeyValueStore"

    override fun remove(keys: Set<String>) {
        backing.remove(keys)
    }

    private companion object {
        /**
         * Changing this makes every existing entry unreadable, and each is deleted on its first
         * read.
         */
        const val PREFIX = "v1:"
        const val ATTEMPTS = 2
        val LOCK = Any()
    }
}
