/*
 * Tests the picked-file path: a test ContentProvider serves a temp wav by its path, ContentSource
 * reads the name, size and bytes through the resolver, and FileUploadForm turns the speaker count
 * into a SpeakerCountInput that an upload lambda wraps in an UploadRequest. The upload goes
 * through AbandonableUploads with a caller kept in a local var. The first send therefore runs
 * offline, and the second, after switching to the online caller, reaches the stub server, whose
 * stored audio is compared byte for byte. A second test drives the form alone, with uploaders that
 * return fixed rejections.
 */
package com.dalvitro.evovoice.session

import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.test.core.app.ApplicationProvider
import com.dalvitro.evovoice.VoiceKit
import com.dalvitro.evovoice.device.ContentSource
import com.dalvitro.evovoice.stubs.StubRecordings
import com.dalvitro.evovoice.upload.AbandonableUploads
import com.dalvitro.evovoice.upload.SpeakerCountInput
import com.dalvitro.evovoice.upload.UploadError
import com.dalvitro.evovoice.upload.UploadOutcome
import com.dalvitro.evovoice.upload.UploadRequest
import com.dalvitro.evovoice.upload.UploadResumeStore
import com.dalvitro.evovoice.upload.VoiceCaller
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Send a file (home_pickFile → picker → FileConfirm → upload → Accepted), as MainActivity.openPickedFile wires it. */
@RunWith(RobolectricTestRunner::class)
class SendFileTest {
    /** The document picker's provider: serves files by path, with their name and size. */
    class Files : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores projection, selection and sort order: each query returns one row with the file's
         * name and byte length, taken from the URI path.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            File(uri.path!!).let { f -> MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(f.name, f.length())) } }
        /**
         * Opens the same path read-only whatever mode is asked for.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
        /**
         * The picker flow here only queries and opens, so the remaining operations return null or
         * 0.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    /**
     * Holds meeting.wav for the picked-file test.
     */
    @get:Rule val tmp = TemporaryFolder()

    @Test fun pickedFileIsSentWithItsSpeakerCountAndAnOfflineSendWaitsForTheConnection() {
        Robolectric.setupContentProvider(Files::class.java, "picked.test")
        val file = VoiceKit.wav(tmp.newFile("meeting.wav"), 20.0)
        val resolver = ApplicationProvider.getApplicationContext<android.content.Context>().contentResolver
        // open returns a nullable source; !! turns a null into a test failure.
        val source = ContentSource.open(resolver, Uri.parse("content://picked.test${file.path}"))!!
        // Name and size come from the provider's query row.
        assertEquals("meeting.wav" to file.length(), source.displayName to source.size)

        val online = VoiceKit.caller()
        // Starts offline; upload reads current on each call, so reassigning it switches the caller
        // for the resend.
        var current: VoiceCaller = VoiceKit.offline()
        val uploads = AbandonableUploads(UploadResumeStore(VoiceKit.prefs()))
        // Builds the same request from the same source each time, so the resend after reconnecting
        // repeats the first request.
        val upload = { speakers: SpeakerCountInput ->
            uploads.upload(current, UploadRequest(source.sourceKey, source.displayName, source, speakers))
        }
        val form = FileUploadForm(upload)
        repeat(3) { form.increment() }
        // beginSubmit hands back the parsed count and locks the form's inputs until finishSubmit
        // is called.
        val speakers = form.beginSubmit()!!
        assertEquals(SpeakerCountInput.Value(3), speakers)
        // Offline: MainActivity holds the upload and keeps the form submitting until the connection returns.
        assertEquals(UploadOutcome.Failed(UploadError.OFFLINE), upload(speakers))
        // The offline result is not passed to finishSubmit, so the form stays submitting with its
        // inputs locked.
        assertFalse(form.inputsEnabled)
        current = online
        val outcome = upload(speakers)
        // A Queued outcome returns the form to EDITING and keeps the server's recording id.
        form.finishSubmit(outcome)
        assertEquals(FormState.EDITING, form.state)
        assertEquals((outcome as UploadOutcome.Queued).recordingId, form.recordingId)
        // Sent in five 64 KiB chunks and put together again on the server.
        assertArrayEquals(file.readBytes(), StubRecordings.get(VoiceKit.account(online), outcome.recordingId)!!.audio)
    }

    /**
     * These uploaders ignore the input and return a fixed rejection. The step buttons keep the
     * count within 1–20, a typed 21 is INVALID and makes beginSubmit return null, and an empty
     * field means AUTO, which still submits.
     */
    @Test fun formKeepsTheCountInOneToTwentyAndMapsRejections() {
        val form = FileUploadForm { UploadOutcome.Failed(UploadError.UNSUPPORTED_FORMAT) }
        form.setText("20"); form.increment()
        assertEquals("20", form.text)
        form.setText("1"); form.decrement()
        assertEquals("1", form.text)
        form.setText("21")
        assertEquals(FormState.INVALID, form.state)
        assertNull(form.beginSubmit())
        form.setText("")
        assertEquals(FormState.AUTO, form.state)
        form.submit()
        // An unsupported format disables Upload and offers to choose another file.
        assertEquals(FormState.REJECTED_FORMAT, form.state)
        assertTrue(form.showChooseAnother)
        assertFalse(form.uploadEnabled)
        val quota = FileUploadForm { UploadOutcome.Failed(UploadError.QUOTA_EXCEEDED) }.apply { submit() }
        // A quota rejection shows a banner under its string key.
        assertEquals(FormState.REJECTED_QUOTA to "err_quota_exceeded", quota.state to quota.bannerKey)
        val count = FileUploadForm { UploadOutcome.Failed(UploadError.INVALID_SPEAKER_COUNT) }.apply { setText("4"); submit() }
        // A rejected speaker count has no banner; the error is flagged on the field instead.
        assertEquals(FormState.REJECTED_400 to null, count.state to count.bannerKey)
        assertTrue(count.fieldError)
    }
}
