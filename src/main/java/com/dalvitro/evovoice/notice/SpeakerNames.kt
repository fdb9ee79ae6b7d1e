package com.dalvitro.evovoice.notice

import com.dalvitro.evovoice.auth.KeyValueStore
import java.util.Base64
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * The user's local names for diarized speaker labels (`SPEAKER_1`, `SPEAKER_2`…), keyed per
 * recording and speaker id. The storage and cipher are injected.
 *
 * The names are kept as encrypted, Base64-encoded JSON under a single store key. A name is kept
 * for [RETENTION_DAYS] days from when it was set and is dropped the next time the store is read.
 */
class SpeakerNames(
    private val store: KeyValueStore,
    private val cipher: NameCipher,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val retentionMillis: Long = RETENTION_DAYS * DAY_MILLIS,
) {

    // ignoreUnknownKeys lets entries that carry extra JSON fields still decode instead of being
    // wiped as corrupt.
    private val json = Json { ignoreUnknownKeys = true }
    private val entrySerializer = MapSerializer(String.serializer(), Entry.serializer())

    /**
     * The name the user gave [speaker] in [recordingId], or null when it has none or [speaker]
     * is null or blank.
     */
    fun get(recordingId: String, speaker: String?): String? {
        if (speaker.isNullOrBlank()) return null
        // A stored empty name reads as no name, the same as a missing entry.
        return load()[key(recordingId, speaker)]?.name?.ifEmpty { null }
    }

    /**
     * Saves (or, for a name that is empty after [sanitize], removes) the name for one speaker in
     * one recording. Returns whether it persisted.
     *
     * Never throws: any failure is reported as `false`.
     */
    fun set(recordingId: String, speaker: String, rawName: String): Boolean =
        try {
            val name = sanitize(rawName)
            val entries = load()
            if (name.isEmpty()) {
                entries.remove(key(recordingId, speaker))
            } else {
                entries[key(recordingId, speaker)] = Entry(name, nowMillis())
            }
            // An empty map removes the store key rather than writing an encrypted empty object.
            save(entries)
            true
        } catch (_: Exception) {
            false
        }

    /** The non-empty names for the given speakers of one recording. */
    fun forRecording(recordingId: String, speakers: Collection<String?>): Map<String, String> {
        val entries = load()
        // distinct keeps one pair per repeated speaker, so toMap never sees duplicate keys.
        return speakers.filterNotNull().distinct().mapNotNull { speaker ->
            entries[key(recordingId, speaker)]?.name?.ifEmpty { null }?.let { speaker to it }
        }.toMap()
    }

    /** Forgets every stored name. Failures are swallowed. */
    fun clearAll() {
        try {
            store.remove(setOf(STORE_KEY))
        } catch (_: Exception) {
            // Best effort.
        }
    }

    /**
     * Reads and decrypts the store, dropping entries past retention. Data that cannot be decoded
     * or decrypted is cleared and an empty map is returned.
     */
    private fun load(): MutableMap<String, Entry> {
        val stored = try {
            store.get(STORE_KEY)
        } catch (_: Exception) {
            null
        } ?: return mutableMapOf()

        // Any failure here, from bad Base64, a null decrypt or bad JSON, clears the stored names.
        val decoded = try {
            val bytes = Base64.getDecoder().decode(stored)
            val plain = cipher.decrypt(bytes)
                ?: error("undecryptable") // Throw to the reset path below.
            json.decodeFromString(entrySerializer, plain.toString(Charsets.UTF_8)).toMutableMap()
        } catch (_: Exception) {
            // Corrupt, or encrypted under a key that no longer matches — drop it.
            clearAll()
            return mutableMapOf()
        }

        val now = nowMillis()
        // An entry is kept only while its age is below retention; 180 days is 15,552,000,000 ms,
        // and an entry exactly that old is dropped. A savedAt later than now gives a negative age
        // and is kept.
        val live = decoded.filterValues { now - it.savedAt < retentionMillis }
        // The store is rewritten only when something expired, so a plain read does not re-encrypt.
        if (live.size != decoded.size) {
            try {
                save(live.toMutableMap())
            } catch (_: Exception) {
                // The pruned store could not be written back, so wipe it instead of keeping
                // expired entries on disk.
                clearAll()
            }
        }
        return live.toMutableMap()
    }

    private fun save(entries: Map<String, Entry>) {
        if (entries.isEmpty()) {
            store.remove(setOf(STORE_KEY))
            return
        }
        val plain = json.encodeToString(entrySerializer, entries).toByteArray(Charsets.UTF_8)
        store.put(mapOf(STORE_KEY to Base64.getEncoder().encodeToString(cipher.encrypt(plain))))
    }

    // For example, "rec1" and "SPEAKER_2" give "rec1|SPEAKER_2".
    private fun key(recordingId: String, speaker: String) = "$recordingId|$speaker"

    /** Never prints the stored names. */
    override fun toString(): String = "SpeakerNames"

    @Serializable
    private class Entry(val name: String, val savedAt: Long)

    companion object {
        const val RETENTION_DAYS = 180L
        private const val DAY_MILLIS = 24L * 60 * 60 * 1000

        /**
         * Trims [raw] and cuts it to at most [MAX_LENGTH] code points, so a surrogate pair is
         * never split.
         */
        fun sanitize(raw: String): String {
            val trimmed = raw.trim()
            // Counting code points, 13 emoji (26 chars) are cut to 12 emoji (24 chars), not split
            // mid-pair.
            val codePoints = trimmed.codePoints().toArray()
            return if (codePoints.size <= MAX_LENGTH) {
                trimmed
            } else {
                String(codePoints, 0, MAX_LENGTH)
            }
        }

        /** The longest name, in code points, that [sanitize] keeps. */
        const val MAX_LENGTH = 12

        /**
         * Decides how a speaker reads in the viewer: [SpeakerLabel.Unknown] for a null or blank
         * speaker, its name when there is one, otherwise the number of a `SPEAKER_n` label,
         * otherwise the raw label.
         */
        fun label(speaker: String?, names: Map<String, String>): SpeakerLabel = when {
            speaker.isNullOrBlank() -> SpeakerLabel.Unknown
            // getValue cannot throw here because the name was just checked to be present and
            // non-empty.
            !names[speaker].isNullOrEmpty() -> SpeakerLabel.Named(names.getValue(speaker))
            else -> {
                val match = SPEAKER_NUMBER.matchEntire(speaker)
                if (match != null) {
                    // At most six digits, so toInt never overflows; "SPEAKER_01" gives 1 and
                    // "SPEAKER_1234567" falls through to Raw.
                    SpeakerLabel.Numbered(match.groupValues[1].toInt())
                } else {
                    SpeakerLabel.Raw(speaker)
                }
            }
        }

        /**
         * Whether another speaker than [speaker] already carries [name] (after [sanitize]).
         * An empty name is never a duplicate.
         */
        fun hasDuplicateName(name: String, speaker: String, names: Map<String, String>): Boolean {
            val candidate = sanitize(name)
            if (candidate.isEmpty()) return false
            // Matching is exact and case-sensitive against the names as given.
            return names.any { (id, existing) -> id != speaker && existing == candidate }
        }

        /**
         * Assigns accent colour slots 1..4 to the first four speakers in the order they first
         * speak; every later speaker gets slot 0, the neutral colour. Blank speakers get no slot.
         */
        fun colorSlots(segments: List<Segment>): Map<String, Int> {
            val slots = linkedMapOf<String, Int>()
            var next = 1
            for (segment in segments) {
                val speaker = segment.speaker?.ifBlank { null } ?: continue
                if (speaker in slots) continue
                // The fifth and later new speakers get 0, because next stops advancing once it
                // passes 4.
                slots[speaker] = if (next <= 4) next++ else 0
            }
            return slots
        }

        /**
         * Renaming this key leaves names saved under the old key unread.
         */
        private const val STORE_KEY = "speaker_names_v1"

        private val SPEAKER_NUMBER = Regex("SPEAKER_([0-9]{1,6})")
    }
}
