package com.dalvitro.evovoice.live

import java.io.IOException

/** Live upload/finalize queue: ordered segment uploading and finalize using the
 *  segment count. Pure logic, only I/O over interfaces [api] and [source].
 *
 *  Ordered upload: `seq` increases monotonically and only advances after a
 *  successful upload. A read segment is released ([SegmentSource.release]) only
 *  after the upload response and the resume save are done.
 *
 *  Finalize: end is sent with the segment count; if more segments appeared while
 *  uploading, uploading is repeated until the count stays the same. After the
 *  deadline (client cap or server session expiry) finishing is refused. */
class LiveQueue(
    private val api: LiveApi,
    private val session: LiveSession,
    private val source: SegmentSource,
    private val resume: LiveResume,
    private val startedAtMillis: Long,
    private val clock: () -> Long = System::currentTimeMillis,
    uploadedCount: Int = 0,
) {

    companion object {
        /** Client-side maximum duration of one Live recording (4 hours). */
        const val MAX_DURATION_MILLIS = LiveLimits.MAX_DURATION_MILLIS
    }

    /**
     * Computed once at construction.
     */
    private val deadlineMillis =
        minOf(startedAtMillis + MAX_DURATION_MILLIS, session.expiresAt ?: Long.MAX_VALUE)

    /** Number of segments uploaded in order so far. */
    var uploaded: Int = uploadedCount.coerceAtLeast(0)
        private set

    /** Produced but not yet uploaded segments. */
    val pending: Int get() = (source.count - uploaded).coerceAtLeast(0)

    /** Saves the resume state when a new segment has been produced, before its upload. */
    fun onSegmentProduced() = saveResume()

    /** Upload all produced segments in seq order. */
    fun pump(): LiveRunResult {
        // source.count is re-read on every pass, so segments produced during the loop go out in
        // the same call.
        while (uploaded < source.count) {
            // Checked before each segment, so no segment is sent at or after the deadline.
            if (clock() >= deadlineMillis) return halted(LiveError.EXPIRED)
            val seq = uploaded
            val bytes = try {
                source.read(seq)
            } catch (e: IOException) {
                // uploaded does not advance, so the next pump retries the same seq.
                return halted(LiveError.LOCAL_IO)
            }
            val sent = api.uploadChunk(session.sessionId, seq, bytes)
            // Same here: a later pump resends this seq, and seq never skips ahead.
            if (sent is LiveResult.Err) return halted(sent.error)
            uploaded = seq + 1
            // Saved before release, so the upload is recorded even if release fails or the process
            // dies right after.
            saveResume()
            try { source.release(seq) } catch (_: Exception) {
                // Cache file cleanup only; does not affect already saved upload/resume.
            }
        }
        return LiveRunResult.Caught(uploaded)
    }

    /** Finalize: make sure all produced segments are uploaded and call end. Segments
     *  produced while uploading are uploaded too before end is sent. */
    fun finish(): LiveRunResult {
        var snapshot: Int
        do {
            // Example: count 10, pump, count now 12, pump again, count stays 12, so end is sent
            // with 12.
            snapshot = source.count
            val caught = pump()
            if (caught is LiveRunResult.Halted) return caught
        } while (source.count != snapshot)
        // Needed when pump had nothing to send and so never checked the deadline itself.
        if (clock() >= deadlineMillis) return halted(LiveError.EXPIRED)
        return when (val result = api.end(session.sessionId, snapshot)) {
            is LiveResult.Err -> halted(result.error)
            is LiveResult.Ok -> {
                ended = result.value
                // Cleared only after end succeeds; on any error the record stays so the session
                // can be finished later.
                resume.clear()
                LiveRunResult.Ended(snapshot)
            }
        }
    }

    /** Ending result, available after a successful finalize. */
    var ended: LiveEnd? = null
        private set

    /** Removes the resume record. Audio file cleanup is in [LiveRecorder.cleanup]. */
    fun clear() = resume.clear()

    /**
     * pending is taken at the moment of failure and counts the unsent segments.
     */
    private fun halted(error: LiveError) = LiveRunResult.Halted(error, pending)

    private fun saveResume() {
        resume.save(session.sessionId, source.count, uploaded)
    }

    /** Intentionally excludes session ID, audio and resume - they should not leak to logs. */
    override fun toString(): String = "LiveQueue(uploaded=$uploaded)"
}
