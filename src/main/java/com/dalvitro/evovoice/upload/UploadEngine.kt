/*
 * Uploads a local audio source to the voice uploads API in fixed-size chunks and, when an upload
 * was interrupted, continues it instead of starting over. upload runs the local checks first, then
 * openSession either resumes a remembered upload id through a status GET or creates a new upload
 * with a POST, and validated checks the server's chunk layout either way. The chunk loop reads
 * each missing slice at its offset, PUTs it and merges the server's received list into the shared
 * Session set, then a final POST asks the server to queue the file. The resume store is written
 * only after a validated create, and it is cleared on completion, on an upload that can no longer
 * be reused, and on terminal errors.
 */
package com.dalvitro.evovoice.upload

import com.dalvitro.evovoice.upload.VoiceCaller.Reply
import java.io.IOException
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Resumable chunked upload against the `/api/voice/uploads` API:
 *
 *  1. client-side precheck
 *  2. resume a remembered session (resume store) or create one
 *  3. PUT chunks sequentially, each read from the source at its own offset
 *  4. POST complete → queued
 *
 * Chunks the server already reports as received are skipped.
 */
internal class UploadEngine(
    private val caller: VoiceCaller,
    private val resume: UploadResumeStore,
    /** Polled before each chunk so cancellation stops the upload promptly. */
    private val isCancelled: () -> Boolean = { false },
) {
    // Extra response fields are ignored, and any decode failure becomes null in parse, which
    // callers turn into UNKNOWN or a default.
    private val json = Json { ignoreUnknownKeys = true }

    private fun call(method: String, path: String, contentType: String?, body: ByteArray?): Reply =
        caller.call(method, path, contentType, body)

    fun upload(request: UploadRequest): UploadOutcome {
        val size = request.source.size
        // These local rejections happen before any network call, so an empty, oversized or wrongly
        // named file never creates a server session.
        UploadPrecheck.check(request.fileName, size)?.let { return UploadOutcome.Failed(it) }
        if (request.speakerCount is SpeakerCountInput.Invalid) {
            return UploadOutcome.Failed(UploadError.INVALID_SPEAKER_COUNT)
        }

        // Done means the server already accepted this file under the remembered id, so no chunk is
        // sent and that id is returned as the recording id.
        val session = when (val opened = openSession(request, size)) {
            is Opened.Done -> return UploadOutcome.Queued(opened.recordingId)
            is Opened.Failed -> return UploadOutcome.Failed(opened.error)
            is Opened.Ready -> opened.session
        }
        for (index in 0 until session.chunkCount) {
            // Skipped indexes come from the status reply on resume or from earlier PUT replies in
            // this loop.
            if (index in session.received) continue
            // The flag is polled only before a chunk that will be sent, and the resume entry is
            // kept, so a later call can continue from the chunks already acknowledged.
            if (isCancelled()) return UploadOutcome.Failed(UploadError.CANCELLED)
            // With size 10 MiB and chunkSize 4 MiB, chunkCount is 3; index 2 starts at 8 MiB and
            // its length is min(4 MiB, 2 MiB) = 2 MiB. The toInt cannot overflow because validated
            // caps chunkSize at 32 MiB.
            val offset = index.toLong() * session.chunkSize
            val length = minOf(session.chunkSize, size - offset).toInt()
            val bytes = try {
                request.source.read(offset, length)
            } catch (error: IOException) {
                // A read failure keeps the resume entry, unlike a terminal server error.
                return UploadOutcome.Failed(UploadError.UNKNOWN)
            }
            when (
                val reply = call(
                    "PUT",
                    "/api/voice/uploads/${session.uploadId}/chunks/$index",
                    "application/octet-stream",
                    bytes,
                )
            ) {
                is Reply.Err -> return fail(request, reply.error)
                is Reply.Ok -> {
                    // If the reply has no parsable received list, only this index is counted. The
                    // list is added to the set rather than replacing it, and the loop skips any
                    // later index it reports.
                    val received = parse(ReceivedResponse.serializer(), reply.response.body)
                        ?.received ?: listOf(index)
                    session.received.addAll(received)
                }
            }
        }

        return when (val reply = call("POST", "/api/voice/uploads/${session.uploadId}/complete", null, null)) {
            is Reply.Ok -> {
                // An unparsable completion reply leaves the resume entry in place, and a blank
                // recordingId falls back to the upload id.
                val complete = parse(CompleteResponse.serializer(), reply.response.body)
                    ?: return UploadOutcome.Failed(UploadError.UNKNOWN)
                resume.clear(request.sourceKey)
                UploadOutcome.Queued(complete.recordingId.ifBlank { session.uploadId })
            }
            is Reply.Err -> fail(request, reply.error)
        }
    }

    private fun openSession(request: UploadRequest, size: Long): Opened {
        // The entry is looked up by sourceKey together with file name and size. The id must pass
        // SAFE_ID before it is put into a request path.
        val remembered = resume.load(request.sourceKey, request.fileName, size)
        if (remembered != null && isSafeId(remembered.uploadId)) {
            // A null result means nothing can be resumed; Ready, Done and Failed are returned as
            // they are, so a failed status check does not lead to a second create.
            resumeRemembered(request, size, remembered.uploadId)?.let { return it }
        }
        return create(request, size)
    }

    /**
     * Tries to continue a remembered upload. Returns null when there is
     * nothing to resume and a create should be attempted instead.
     */
    private fun resumeRemembered(request: UploadRequest, size: Long, uploadId: String): Opened? {
        return when (val reply = call("GET", "/api/voice/uploads/$uploadId", null, null)) {
            is Reply.Ok -> {
                val status = parse(StatusResponse.serializer(), reply.response.body)
                // Resuming requires the server to report the upload as still uploading with the
                // same byte size as the local source.
                if (status?.status == "uploading" && status.size == size) {
                    // If the server's layout fails validation, the upload fails rather than
                    // falling back to a create.
                    val session = validated(uploadId, status.chunkSize, status.chunkCount, size, status.received)
                        ?: return Opened.Failed(UploadError.UNKNOWN)
                    Opened.Ready(session)
                } else {
                    // The backend no longer has this upload reusable. An
                    // accepted status means the file was ALREADY taken
                    // under this uploadId — do NOT create it again (which
                    // would make a duplicate).
                    resume.clear(request.sourceKey)
                    if (status != null && status.status in ALREADY_ACCEPTED) {
                        Opened.Done(uploadId)
                    } else {
                        null // fall through to a fresh create
                    }
                }
            }
            is Reply.Err -> when (reply.error) {
                // Only these two errors mean the remembered upload is gone, so the entry is
                // dropped and a create follows. Any other error, such as SERVICE_UNAVAILABLE,
                // fails and keeps the entry.
                UploadError.NOT_FOUND, UploadError.NOT_UPLOADING -> {
                    resume.clear(request.sourceKey)
                    null
                }
                else -> Opened.Failed(reply.error)
            }
        }
    }

    private fun create(request: UploadRequest, size: Long): Opened {
        // The cast yields null for any variant other than Value, and speakerCount is then left out
        // of the body. Invalid was already rejected in upload.
        val speakerCount = request.speakerCount as? SpeakerCountInput.Value
        val body = buildJsonObject {
            put("fileName", request.fileName)
            put("size", size)
            // A null contentType or durationSec is omitted from the JSON rather than sent as null.
            request.contentType?.let { put("contentType", it) }
            request.durationSec?.let { put("durationSec", it) }
            speakerCount?.let { put("speakerCount", it.count) }
        }.toString().toByteArray(Charsets.UTF_8)
        return when (val reply = call("POST", "/api/voice/uploads", "application/json; charset=utf-8", body)) {
            is Reply.Ok -> {
                val created = parse(CreateResponse.serializer(), reply.response.body)
                    ?: return Opened.Failed(UploadError.UNKNOWN)
                val session = validated(
                    created.uploadId, created.chunkSize, created.chunkCount, size, emptyList(),
                ) ?: return Opened.Failed(UploadError.UNKNOWN)
                // The id is saved only after validation succeeds, so a session with a bad layout
                // is never offered for resume.
                resume.save(request.sourceKey, request.fileName, size, created.uploadId)
                Opened.Ready(session)
            }
            is Reply.Err -> Opened.Failed(reply.error)
        }
    }

    private fun validated(
        uploadId: String,
        chunkSize: Long,
        chunkCount: Int,
        size: Long,
        received: List<Int>,
    ): Session? {
        // A chunkSize of zero or less would break the count division and the offset arithmetic,
        // and sizes above the cap are refused.
        if (!isSafeId(uploadId) || chunkSize <= 0 || chunkSize > MAX_CHUNK_BYTES) return null
        // This is ceiling division: with size 10 MiB and chunkSize 4 MiB it gives 3, and with size
        // 8 MiB it gives 2. The server's chunkCount must match it exactly.
        val expectedCount = (size + chunkSize - 1) / chunkSize
        if (chunkCount.toLong() != expectedCount) return null
        return Session(
            uploadId = uploadId,
            chunkSize = chunkSize,
            chunkCount = chunkCount,
            received = received.filter { it in 0 until chunkCount }.toMutableSet(),
        )
    }

    private fun fail(request: UploadRequest, error: UploadError): UploadOutcome {
        // A non-terminal error keeps the entry, so the next upload of the same source resumes at
        // the stored upload id.
        if (error in TERMINAL) resume.clear(request.sourceKey)
        return UploadOutcome.Failed(error)
    }

    private fun <T> parse(serializer: KSerializer<T>, body: String): T? = try {
        json.decodeFromString(serializer, body)
    } catch (error: Exception) {
        null
    }

    private fun isSafeId(id: String): Boolean = SAFE_ID.matches(id)

    override fun toString(): String = "UploadEngine"

    // received is the only mutable part, and the chunk loop updates it as replies arrive.
    private class Session(
        val uploadId: String,
        val chunkSize: Long,
        val chunkCount: Int,
        val received: MutableSet<Int>,
    )

    private sealed interface Opened {
        class Ready(val session: Session) : Opened

        class Done(val recordingId: String) : Opened

        class Failed(val error: UploadError) : Opened
    }

    private companion object {
        /**
         * The 32 MiB cap keeps every chunk length within Int range for the source read.
         */
        const val MAX_CHUNK_BYTES: Long = 32L * 1024 * 1024
        /**
         * matches tests the whole string, so an id needs 1 to 128 characters, each a letter,
         * digit, dot, underscore or hyphen.
         */
        val SAFE_ID = Regex("[A-Za-z0-9._-]{1,128}")
        /**
         * A status in this set means the server already took the file, so a create would duplicate
         * it.
         */
        val ALREADY_ACCEPTED = setOf("queued", "transcribing", "done")

        // Conditions resuming cannot fix — drop the resume entry.
        val TERMINAL = setOf(
            UploadError.FILE_TOO_LARGE,
            UploadError.UNSUPPORTED_FORMAT,
            UploadError.NOT_UPLOADING,
            UploadError.NOT_FOUND,
            UploadError.INVALID_INPUT,
            UploadError.CONSENT_WITHDRAWN,
        )
    }
}
