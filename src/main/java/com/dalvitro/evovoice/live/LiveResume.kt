package com.dalvitro.evovoice.live

import com.dalvitro.evovoice.auth.KeyValueStore

/** Stored state of an unfinished Live session: session id, next segment `seq` and
 *  the number of uploaded segments, so recording can continue after a crash.
 *  It is cleared after finalize. */
class LiveResume(private val store: KeyValueStore) {

    /**
     * nextSeq is never below uploadedCount; save and load both enforce it.
     */
    data class Info(val sessionId: String, val nextSeq: Int, val uploadedCount: Int) {
        /** Keeps the session ID out of logs. */
        override fun toString(): String = "LiveResume.Info(next=$nextSeq, uploaded=$uploadedCount)"
    }

    fun load(): Info? {
        val raw = store.get(KEY) ?: return null
        val parts = raw.split('|')
        // Anything but exactly three fields counts as no resume record.
        if (parts.size != 3) return null
        val next = parts[1].toIntOrNull() ?: return null
        val done = parts[2].toIntOrNull() ?: return null
        // Same checks as save; "id|3|5" is rejected because uploaded exceeds next.
        if (!LiveApi.isSafeId(parts[0]) || next < 0 || done < 0 || done > next) return null
        return Info(parts[0], next, done)
    }

    fun save(sessionId: String, nextSeq: Int, uploadedCount: Int) {
        // Invalid values are dropped silently and the previous record stays.
        if (!LiveApi.isSafeId(sessionId) || nextSeq < 0 || uploadedCount < 0 ||
            uploadedCount > nextSeq
        ) return
        store.put(mapOf(KEY to "$sessionId|$nextSeq|$uploadedCount"))
    }

    fun clear() {
        store.remove(setOf(KEY))
    }

    /** Keeps the session ID out of logs. */
    override fun toString(): String = "LiveResume"

    private companion object {
        /**
         * A single key, so only one unfinished session is kept at a time.
         */
        const val KEY = "live.resume"
    }
}
