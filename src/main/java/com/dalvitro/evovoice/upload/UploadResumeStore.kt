package com.dalvitro.evovoice.upload

import com.dalvitro.evovoice.auth.KeyValueStore
import java.security.MessageDigest

/**
 * Resume state stored in the [KeyValueStore]. Key: derived from a SHA-256 digest of the source key,
 * so the source key is not stored in plaintext. Value: `uploadId|size|filename`. A stored entry is
 * returned only when both the size and the filename match.
 */
class UploadResumeStore(private val store: KeyValueStore) {

    class Entry(val uploadId: String)

    fun load(sourceKey: String, fileName: String, size: Long): Entry? {
        val raw = store.get(key(sourceKey)) ?: return null
        val parts = raw.split('|', limit = 3)
        if (parts.size != 3 || parts[1] != size.toString() || parts[2] != fileName) return null
        return parts[0].ifBlank { null }?.let { Entry(it) }
    }

    fun save(sourceKey: String, fileName: String, size: Long, uploadId: String) {
        store.put(mapOf(key(sourceKey) to "$uploadId|$size|$fileName"))
    }

    fun clear(sourceKey: String) {
        store.remove(setOf(key(sourceKey)))
    }

    private fun key(sourceKey: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(sourceKey.toByteArray())
        return "upload." + digest.joinToString("") { "%02x".format(it) }.take(32)
    }

    override fun toString() = "UploadResumeStore"
}
