/*
 * Exercises the transcript view, speaker renaming, the notice inbox and the recordings list
 * against StubVoiceApi. A LiveNoticeSource reads the mutable current field, so a test switches to
 * offline or signed-out by reassigning it. VoiceKit makes WAV files and finished recordings, and
 * the failure reason set on StubVoiceApi is cleared after each test.
 */
package com.dalvitro.evovoice.notice

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dalvitro.evovoice.VoiceKit
import com.dalvitro.evovoice.auth.SharedPreferencesStore
import com.dalvitro.evovoice.device.LocalRecordings
import com.dalvitro.evovoice.stubs.StubVoiceApi
import com.dalvitro.evovoice.upload.AbandonableUploads
import com.dalvitro.evovoice.upload.FileUploadSource
import com.dalvitro.evovoice.upload.UploadError
import com.dalvitro.evovoice.upload.UploadOutcome
import com.dalvitro.evovoice.upload.UploadRequest
import com.dalvitro.evovoice.upload.UploadResumeStore
import com.dalvitro.evovoice.upload.VoiceCaller
import javax.crypto.KeyGenerator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Transcript, notices and the recordings list, as MainActivity builds them over LiveNoticeSource(::caller). */
@RunWith(RobolectricTestRunner::class)
class NoticeJobsTest {
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Stays signed in, so setup and server-side checks keep working while current is switched.
     */
    private val caller = VoiceKit.caller()
    /** MainActivity's caller(): null once signed out. */
    private var current: VoiceCaller? = caller
    private val source = LiveNoticeSource { current }

    @After fun reset() { StubVoiceApi.failWith = null }

    /**
     * One second long unless stated.
     */
    private fun wav(name: String, seconds: Double = 1.0) = VoiceKit.wav(tmp.newFile(name), seconds)
    private fun finished(name: String) = VoiceKit.finished(caller, wav(name))
    /**
     * A new inbox on each call, sharing DismissedNotices in preferences, so a fresh inbox shows
     * what was stored.
     */
    private fun inbox() = NoticeInbox(source, dismissed = DismissedNotices(VoiceKit.prefs()))

    @Test fun transcriptPreparesUntilDoneThenShowsItsSpeakers() {
        val file = wav("talk.wav", 3.0)
        // A step time of one minute keeps the uploaded recording preparing when the view starts.
        StubVoiceApi.stepMillis = 60_000
        val id = (AbandonableUploads(UploadResumeStore(VoiceKit.prefs()))
            .upload(caller, UploadRequest(file.path, file.name, FileUploadSource(file))) as UploadOutcome.Queued).recordingId
        val view = TranscriptView(source, id)
        view.start(0)
        assertEquals(TranscriptState.PREPARING, view.state)
        // Stages go by time since start(0): WAITING at 0, WAITING_LONG at 120,000 ms, LONG_STAY at
        // 600,000 ms.
        assertEquals(PreparingStage.WAITING, view.stage(0))
        assertEquals(PreparingStage.WAITING_LONG, view.stage(120_000))
        assertEquals(PreparingStage.LONG_STAY, view.stage(600_000))
        StubVoiceApi.stepMillis = 0                          // its time has come: the next read finds it done
        // Started at 0, tick returns false at 5,000 ms and true at 15,000 ms, when the view
        // reaches SUCCESS.
        assertFalse(view.tick(5_000))
        assertTrue(view.tick(15_000))
        assertEquals(TranscriptState.SUCCESS, view.state)
        val t = view.transcript!!
        assertEquals(3.0, t.durationSec, 0.001)              // the WAV's own length
        assertEquals(3, t.segments.size)                     // one per 16 KiB of the file
        assertTrue(t.segments.all { it.speaker!!.matches(Regex("SPEAKER_[12]")) })
        view.refresh(20_000)
        assertEquals(TranscriptState.SUCCESS, view.state)
        // A stage is reported only while preparing.
        assertNull(view.stage(20_000))
        current = VoiceKit.offline()                         // a failed refresh keeps the shown transcript
        view.refresh(25_000)
        assertEquals(TranscriptState.SUCCESS to true, view.state to view.inlineError)
        current = caller

        // An unknown id gives NOT_FOUND, an offline caller gives OFFLINE, and a null caller sets
        // unauthorized.
        assertEquals(TranscriptState.NOT_FOUND, TranscriptView(source, "gone").apply { start(0) }.state)
        current = VoiceKit.offline()
        assertEquals(TranscriptState.OFFLINE, TranscriptView(source, id).apply { start(0) }.state)
        current = null
        assertTrue(TranscriptView(source, id).apply { start(0) }.unauthorized)
    }

    @Test fun renamedSpeakerIsStoredEncryptedAndFollowsTheNameRules() {
        val id = finished("talk.wav")
        val segments = TranscriptView(source, id).apply { start(0) }.transcript!!.segments
        val speaker = segments.first().speaker!!
        // A fresh 256-bit AES key. The store built below with another key cannot read the name and
        // returns null.
        val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        val store = SharedPreferencesStore(ApplicationProvider.getApplicationContext<Context>(), "evo_voice_speakers")
        var now = 0L
        // The clock lambda lets the test jump past the retention period.
        val names = SpeakerNames(store, AesGcmNameCipher { key }, nowMillis = { now })
        assertTrue(names.set(id, speaker, "  Ana María de los Ángeles "))
        val named = names.forRecording(id, segments.map { it.speaker } + null)
        assertEquals(mapOf(speaker to "Ana María de"), named)             // trimmed, 12 code points
        // The stored value never holds the plain name.
        assertFalse(store.get("speaker_names_v1")!!.contains("Ana"))
        assertEquals(SpeakerLabel.Named("Ana María de"), SpeakerNames.label(speaker, named))
        // SPEAKER_03 maps to Numbered(3), other text stays Raw, and a blank label is Unknown.
        assertEquals(SpeakerLabel.Numbered(3), SpeakerNames.label("SPEAKER_03", named))
        assertEquals(SpeakerLabel.Raw("host"), SpeakerNames.label("host", named))
        assertEquals(SpeakerLabel.Unknown, SpeakerNames.label(" ", named))
        // The limit counts code points, so 13 emoji, each two UTF-16 chars, are cut to 12.
        assertEquals("😀".repeat(12), SpeakerNames.sanitize("😀".repeat(13)))
        // True because another speaker would take a name the recording already uses.
        assertTrue(SpeakerNames.hasDuplicateName("Ana María de", "SPEAKER_9", named))
        assertNull(SpeakerNames(store, AesGcmNameCipher { KeyGenerator.getInstance("AES").generateKey() }).get(id, speaker))
        // Setting a blank name removes the entry. With no names left, the store key itself is
        // gone.
        assertTrue(names.set(id, speaker, "Ana") && names.set(id, speaker, "  "))   // empty removes
        assertNull(store.get("speaker_names_v1"))
        names.set(id, speaker, "Ana")
        // Saved at time 0, the name is no longer returned once RETENTION_DAYS days in milliseconds
        // have passed.
        now = SpeakerNames.RETENTION_DAYS * 24 * 3_600_000
        assertNull(names.get(id, speaker))
    }

    @Test fun inboxShowsBadgeOpensMarksAndDismisses() {
        val one = finished("one.wav")
        val two = finished("two.wav")
        // The next finished recording fails on the stub with reason "stale".
        StubVoiceApi.failWith = "stale"
        val bad = finished("bad.wav")
        val inbox = inbox()
        inbox.confirmBadge()
        assertEquals("3", inbox.badge.text())
        inbox.load()
        assertEquals(InboxState.SUCCESS, inbox.state)
        assertEquals(setOf(one, two, bad), inbox.unreadItems.map { it.recordingId }.toSet())
        val failed = inbox.items.first { it.recordingId == bad }
        // A failed notice opens a failure view carrying the file name and the reason. A done one
        // opens its transcript.
        assertEquals(OpenTarget.Failed(bad, "bad.wav", "stale"), NoticeInbox.targetOf(failed))
        assertEquals(OpenTarget.Transcript(one), NoticeInbox.targetOf(inbox.items.first { it.recordingId == one }))

        // Opening marks the notice read both locally and on the server: the badge and the server
        // count drop from 3 to 2.
        inbox.open(one)
        assertEquals(listOf(one), inbox.readItems.map { it.recordingId })
        assertEquals("2", inbox.badge.text())
        assertEquals(2, (NoticeApi(caller).unreadCount() as ApiResult.Ok).value)

        // markAll reports the 2 it marked, and a zero badge shows no text.
        inbox.markAll()
        assertEquals(2 to InboxBanner.MARK_ALL_DONE, inbox.markedCount to inbox.banner)
        assertNull(inbox.badge.text())
        assertFalse(inbox.showMarkAll)

        // A dismissed notice stays hidden in a new inbox, because dismissals are kept in
        // preferences.
        inbox.dismiss(two)
        assertEquals(setOf(one, bad), inbox().apply { load() }.items.map { it.recordingId }.toSet())
        inbox.dismissAll()
        assertEquals(InboxState.EMPTY, inbox.state)
        assertEquals(InboxState.EMPTY, inbox().apply { load() }.state)
    }

    @Test fun inboxBannersAndBadgeRules() {
        // null and 0 show no badge, 9 shows "9", and 10 or more shows "9+".
        assertEquals(listOf(null, null, "9", "9+"), listOf(null, 0, 9, 10).map { NoticeBadge.textFor(it) })
        val one = finished("one.wav")
        val two = finished("two.wav")
        val inbox = inbox().apply { load() }
        // An offline reload keeps the 2 loaded items under the stale banner, and the badge is
        // marked stale.
        current = VoiceKit.offline()
        inbox.load()
        assertEquals(InboxBanner.OFFLINE_STALE to 2, inbox.banner to inbox.items.size)
        assertTrue(inbox.connectionLost)
        inbox.confirmBadge()
        assertEquals("2" to true, inbox.badge.text() to inbox.badge.stale)
        inbox.open(one)                                      // refused: back to unread
        assertEquals(InboxBanner.READ_FAILED to 2, inbox.banner to inbox.unreadItems.size)
        assertEquals("2", inbox.badge.text())
        // A new inbox that never loaded while online goes to OFFLINE instead of showing stale
        // items.
        assertEquals(InboxState.OFFLINE, inbox().apply { load() }.state)
        current = caller
        // The recording is deleted on the server first, so opening its notice ends in NOT_FOUND.
        NoticeApi(caller).deleteRecording(two)
        inbox.open(two)
        assertEquals(InboxBanner.NOT_FOUND, inbox.banner)
        current = null
        assertTrue(inbox.apply { load() }.unauthorized)
    }

    @Test fun recordingsListNewestFirstPlaysTheLocalCopyAndDeletes() {
        val old = finished("old.wav")
        val new = finished("new.wav")
        val list = RecordingList(source)
        list.load()
        // Listed newest first.
        assertEquals(listOf(new, old), list.items.map { it.recordingId })
        assertEquals(OpenTarget.Transcript(old), list.targetOf(old))
        val local = LocalRecordings(tmp.newFolder("kept"))
        // keep copies the file under the kept folder, keyed by recording id, and fileFor returns
        // that copy.
        assertTrue(local.keep(wav("copy.m4a"), old))
        assertTrue(local.fileFor(old)!!.length() > 0)           // what the player opens

        assertEquals(DeleteOutcome.REMOVED, list.delete(old))
        local.delete(old)
        assertNull(local.fileFor(old))
        assertEquals(DeleteOutcome.REMOVED, list.delete(old))   // already gone: 404 counts as removed
        current = VoiceKit.offline()
        // Offline and signed-out deletes report their own outcomes instead of REMOVED.
        assertEquals(DeleteOutcome.OFFLINE, list.delete(new))
        current = null
        assertEquals(DeleteOutcome.UNAUTHORIZED, list.delete(new))
        assertTrue(local.keep(wav("a.m4a"), "r1") && local.keep(wav("b.m4a"), "r2"))
        // deleteAll returns how many kept files it removed.
        assertEquals(2, local.deleteAll())
        assertEquals(0, local.count())
    }
}
