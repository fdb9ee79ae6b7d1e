/*
 * Exercises resumable chunked uploads through AbandonableUploads against the server behind
 * VoiceKit. A VoiceHttp wrapper records each request that reached the server, and it can fail a
 * request before it is sent or after its answer arrives. A failed upload leaves a resume record
 * keyed by source, name and size. The next upload of the same file asks the server for its state
 * and sends only the missing chunks, and both completion and abandoning clear the record. Each
 * test sets cut and lose for its own case.
 */
package com.dalvitro.evovoice.upload

import com.dalvitro.evovoice.VoiceKit
import java.io.IOException
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Resume an interrupted upload, and abandon uploads when consent is withdrawn (MainActivity.upload / withdrawConsent). */
@RunWith(RobolectricTestRunner::class)
class ResumeTest {
    @get:Rule val tmp = TemporaryFolder()
    private val store = VoiceKit.prefs()
    private val uploads = AbandonableUploads(UploadResumeStore(store))
    /** The calls that reached the server; [cut] drops the line before a request, [lose] loses its answer. */
    private val sent = mutableListOf<String>()
    /**
     * Recorded entries keep only the method and the URL part after the uploads path, so creation
     * shows as "POST " and a chunk as "PUT /id/chunks/0".
     */
    private var cut: (VoiceRequest) -> Boolean = { false }
    private var lose: (VoiceRequest) -> Boolean = { false }
    private val caller = VoiceKit.caller(http = VoiceHttp { r ->
        if (cut(r)) throw IOException("line cut")
        HttpsVoiceHttp().send(r).also {
            sent += r.method + " " + r.url.substringAfter("/api/voice/uploads")
            if (lose(r)) throw IOException("answer lost")
        }
    })
    /**
     * 200 000 random bytes from a fixed seed, which these tests send as four chunks, numbered 0 to
     * 3.
     */
    private val file by lazy { tmp.newFile("talk.m4a").apply { writeBytes(Random(7).nextBytes(200_000)) } }
    private val request by lazy { UploadRequest(file.path, file.name, FileUploadSource(file)) }
    /**
     * The upload id is the second piece of the first PUT split on slashes; for example, "PUT
     * /id/chunks/0" gives id.
     */
    private fun uploadId() = sent.first { it.startsWith("PUT") }.split('/')[1]

    @Test fun interruptedUploadSendsOnlyTheMissingChunks() {
        // Cutting the line before chunk 2 leaves chunks 0 and 1 on the server. The retry first
        // GETs the upload state, then sends chunks 2 and 3 and completes, and the resume record is
        // gone.
        cut = { it.url.endsWith("/chunks/2") }
        assertEquals(UploadOutcome.Failed(UploadError.OFFLINE), uploads.upload(caller, request))
        val id = uploadId()
        assertEquals(listOf("POST ", "PUT /$id/chunks/0", "PUT /$id/chunks/1"), sent)
        sent.clear(); cut = { false }
        assertEquals(UploadOutcome.Queued(id), uploads.upload(caller, request))
        assertEquals(listOf("GET /$id", "PUT /$id/chunks/2", "PUT /$id/chunks/3", "POST /$id/complete"), sent)
        assertNull(UploadResumeStore(store).load(file.path, file.name, file.length()))
    }

    @Test fun uploadTheServerAlreadyTookIsNotSentTwice() {
        // The complete call reaches the server but its answer is lost. On retry, the GET alone
        // settles it: nothing else is sent, and the same id comes back as Queued.
        lose = { it.url.endsWith("/complete") }
        assertEquals(UploadOutcome.Failed(UploadError.OFFLINE), uploads.upload(caller, request))
        val id = uploadId()
        sent.clear(); lose = { false }
        assertEquals(UploadOutcome.Queued(id), uploads.upload(caller, request))
        assertEquals(listOf("GET /$id"), sent)
    }

    @Test fun withdrawingConsentAbandonsTheUploadBeforeItsNextChunk() {
        // abandon runs inside the transport just before chunk 1 goes out. That request still
        // completes, so two PUTs are counted, then the upload stops with CANCELLED and leaves no
        // resume record.
        cut = { r -> if (r.url.endsWith("/chunks/1")) uploads.abandon(); false }
        assertEquals(UploadOutcome.Failed(UploadError.CANCELLED), uploads.upload(caller, request))
        assertEquals(2, sent.count { it.startsWith("PUT") })
        assertNull(UploadResumeStore(store).load(file.path, file.name, file.length()))
    }

    @Test fun precheckAndResumeRecordRules() {
        // The size limit is 512 MiB inclusive: one byte over fails, while exactly the limit
        // passes. An empty file and a text file are rejected, and the extension check ignores
        // case.
        assertEquals(UploadError.EMPTY_FILE, UploadPrecheck.check("a.wav", 0))
        assertEquals(UploadError.FILE_TOO_LARGE, UploadPrecheck.check("a.wav", 512L * 1024 * 1024 + 1))
        assertEquals(UploadError.UNSUPPORTED_FORMAT, UploadPrecheck.check("notes.txt", 10))
        assertNull(UploadPrecheck.check("A.MP3", 512L * 1024 * 1024))
        val resume = UploadResumeStore(store)
        // Records are keyed by source, name and size together. Two sources with the same name keep
        // separate ids, and a different size or name finds nothing.
        resume.save("content://a", "x.wav", 10, "up-a")
        resume.save("content://b", "x.wav", 10, "up-b")
        assertEquals("up-a", resume.load("content://a", "x.wav", 10)?.uploadId)
        assertEquals("up-b", resume.load("content://b", "x.wav", 10)?.uploadId)
        assertNull(resume.load("content://a", "x.wav", 11))
        assertNull(resume.load("content://a", "y.wav", 10))
        // A speaker count of 21 makes the engine fail with INVALID_SPEAKER_COUNT.
        assertEquals(UploadError.INVALID_SPEAKER_COUNT,
            (UploadEngine(caller, resume).upload(UploadRequest("k", "x.wav", FileUploadSource(file), SpeakerCountInput.parse("21"))) as UploadOutcome.Failed).error)
    }
}
