/*
 * Runs consent through ConsentSync over the VoiceKit caller. RecordingConsent and ConsentOutbox
 * keep the local agreement in prefs, and sync sends what the outbox holds and reads back the
 * server's status. ConsentApi on the same caller lets the test inspect or change the server side
 * directly. LiveConsentSource reads current on every call, so assigning current switches between
 * signed out, offline, expired and signed in.
 */
package com.dalvitro.evovoice.consent

import com.dalvitro.evovoice.VoiceKit
import com.dalvitro.evovoice.upload.AbandonableUploads
import com.dalvitro.evovoice.upload.FileUploadSource
import com.dalvitro.evovoice.upload.UploadError
import com.dalvitro.evovoice.upload.UploadOutcome
import com.dalvitro.evovoice.upload.UploadRequest
import com.dalvitro.evovoice.upload.UploadResumeStore
import com.dalvitro.evovoice.upload.VoiceCaller
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Consent: agree, sync, withdraw and the server asking again, as MainActivity joins ConsentSync over LiveConsentSource(::caller). */
@RunWith(RobolectricTestRunner::class)
class ConsentTest {
    @get:Rule val tmp = TemporaryFolder()
    private val caller = VoiceKit.caller()
    private var current: VoiceCaller? = caller
    private val prefs = VoiceKit.prefs()
    private val consent = RecordingConsent(prefs)
    private val outbox = ConsentOutbox(prefs)
    private val sync = ConsentSync(consent, outbox, LiveConsentSource { current })
    /**
     * Talks to the same server as sync, so the test can check or change the stored consent without
     * the app knowing.
     */
    private val server = ConsentApi(caller)

    /** MainActivity.onConsentAgreed. */
    private fun agree(at: Long) { consent.record(at); outbox.save(RecordingConsent.CURRENT_VERSION, at) }

    @Test fun agreeWithdrawAndTheServersWithdrawalAsksAgain() {
        agree(1_700_000_000)
        val agreed = sync.sync()
        // A plain agreement neither re-asks nor meets an auth failure, and the outbox is empty
        // once it is sent.
        assertFalse(agreed.reasked || agreed.unauthorized)
        assertNull(outbox.pending())
        // The server now holds version 2 as agreed, the version agree() queued.
        assertEquals(listOf(2) to ServerConsentStatus.AGREED, server.fetch().let { it.versions to it.status })

        // Settings → withdraw (MainActivity.withdrawConsent)
        consent.clear(); outbox.clear(); outbox.saveWithdrawal(2, 1_700_000_100)
        // The withdrawal is queued for version 2 and sync delivers it, after which the server
        // reports WITHDRAWN.
        sync.sync()
        assertNull(outbox.pending())
        assertEquals(ServerConsentStatus.WITHDRAWN, server.fetch().status)
        val file = tmp.newFile("a.wav").apply { writeBytes(ByteArray(10)) }
        // An upload made after the withdrawal fails with CONSENT_WITHDRAWN.
        assertEquals(UploadOutcome.Failed(UploadError.CONSENT_WITHDRAWN), AbandonableUploads(UploadResumeStore(prefs))
            .upload(caller, UploadRequest(file.path, file.name, FileUploadSource(file))))

        agree(1_700_000_200)
        sync.sync()
        assertTrue(consent.isCurrent)
        server.withdraw(2)                                   // withdrawn from another device
        // A withdrawal made on the server alone comes back on the next sync as reasked and voids
        // the local consent.
        assertTrue(sync.sync().reasked)
        assertFalse(consent.isCurrent)
    }

    @Test fun syncOutcomes() {
        current = null
        agree(1)
        // flush with no caller gives NOT_SIGNED_IN; going offline keeps the queued agreement in
        // the outbox for later.
        assertEquals(ConsentOutcome.NOT_SIGNED_IN, sync.flush())
        current = VoiceKit.offline()
        assertEquals(ConsentOutcome.OFFLINE, sync.flush())
        assertNotNull(outbox.pending())
        current = VoiceKit.expired()
        // An expired session shows up as unauthorized on sync.
        assertTrue(sync.sync().unauthorized)
        current = caller
        outbox.clear()
        // With the outbox empty and the server holding only version 1, sync finds the local
        // version not agreed there and re-asks.
        server.record(1, 5)                                  // the server knows only version 1
        assertTrue(sync.sync().reasked)
        // An API under /v0 answers UNSUPPORTED, and version 0 is REJECTED by the server.
        assertEquals(ConsentOutcome.UNSUPPORTED, ConsentApi(VoiceKit.caller(base = "https://api.example/v0")).record(2, 1))
        assertEquals(ConsentOutcome.REJECTED, server.record(0, 1))
    }
}
