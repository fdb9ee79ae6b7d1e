/*
 * Stand-in state (not part of the app) that the voice API stand-ins share: who a bearer token
 * belongs to (set by the sign-in stand-in) and each account's recordings (filled by the upload
 * and live stand-ins, read by the notices, requirement-set and push stand-ins).
 */
package com.dalvitro.evovoice.stubs

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object StubAuth {
    /** The account a live access token belongs to, or null (the API answers 401). */
    @Volatile var accountOf: (bearer: String) -> String? = { null }

    fun account(request: StubRequest): String? = request.bearer?.let { accountOf(it) }
}

/** One recording as the voice API stand-in keeps it. */
class StubRecording(
    val id: String,
    val account: String,
    val fileName: String,
    val audio: ByteArray,
    val createdAt: Long = System.currentTimeMillis(),
) {
    /** queued, transcribing, done or failed. */
    @Volatile var status: String = "queued"
    @Volatile var errorCode: String? = null
    /** The stand-in transcript's lines, once done. */
    @Volatile var lines: List<String> = emptyList()
}

object StubRecordings {
    private val byId = ConcurrentHashMap<String, StubRecording>()

    /** Called with each recording whose status changes to done or failed. */
    val finished = CopyOnWriteArrayList<(StubRecording) -> Unit>()

    fun add(recording: StubRecording) { byId[recording.id] = recording }
    fun get(account: String, id: String): StubRecording? = byId[id]?.takeIf { it.account == account }
    fun of(account: String): List<StubRecording> = byId.values.filter { it.account == account }
    fun remove(account: String, id: String): Boolean = get(account, id)?.let { byId.remove(id) } != null

    /** Sets a recording's end state and tells the listeners. */
    fun finish(recording: StubRecording, lines: List<String>, errorCode: String? = null) {
        recording.lines = lines
        recording.errorCode = errorCode
        recording.status = if (errorCode == null) "done" else "failed"
        finished.forEach { it(recording) }
    }
}
