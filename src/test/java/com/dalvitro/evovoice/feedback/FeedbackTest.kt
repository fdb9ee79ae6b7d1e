/*
 * Sends feedback through FeedbackApi to StubVoiceApi on the feedback base URL. It checks how each
 * server answer maps to a FeedbackResult and to the string key FeedbackCopy picks for the screen.
 * StubVoiceApi records each report with the sending account, and its per-minute limit is static,
 * so it is restored after every test.
 */
package com.dalvitro.evovoice.feedback

import com.dalvitro.evovoice.VoiceKit
import com.dalvitro.evovoice.stubs.StubVoiceApi
import com.dalvitro.evovoice.upload.VoiceCaller
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Feedback: FeedbackScreen → sendFeedback → FeedbackApi over a caller on FeedbackConfig.baseUrl (MainActivity.sendFeedback). */
@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    private val caller = VoiceKit.caller(base = FeedbackConfig.baseUrl!!)
    private val diagnostics = Diagnostics(appVersion = "0.0.1-dev.513", os = "Android 15")
    private fun send(c: VoiceCaller = caller, text: String = "Stop button is hard to hit") =
        FeedbackApi(c).send(FeedbackDraft(FeedbackKind.IMPROVEMENT, text), diagnostics)

    @After fun reset() { StubVoiceApi.feedbackPerMinute = 5 }

    @Test fun reportIsSentWithItsDiagnostics() {
        // The first line of the text becomes the title, and the rest goes into the body.
        assertEquals(FeedbackResult.Sent, send(text = "Bigger stop button\nIt is hard to hit while walking."))
        val (account, args) = StubVoiceApi.reports.last()
        assertEquals(VoiceKit.account(caller), account)
        // product is fixed to VOICE_ANDROID and the kind is sent in lower case; version and os
        // come from Diagnostics.
        assertEquals(listOf("VOICE_ANDROID", "improvement", "Bigger stop button", "0.0.1-dev.513", "Android 15"),
            listOf("product", "kind", "title", "version", "os").map { args.getValue(it).jsonPrimitive.content })
        assertTrue(args.getValue("body").jsonPrimitive.content.contains("It is hard to hit while walking."))
        assertEquals(FeedbackCopy.SENT, FeedbackCopy.resultKey(FeedbackResult.Sent))
    }

    @Test fun failuresMapToWhatTheScreenShows() {
        // A limit of 0 makes the next report be refused as rate-limited.
        StubVoiceApi.feedbackPerMinute = 0
        assertEquals(FeedbackResult.RateLimited, send())
        assertEquals(FeedbackResult.Unavailable, send(VoiceKit.expired()))
        assertEquals(FeedbackResult.Offline, send(VoiceKit.offline()))
        // Text made only of whitespace is Failed.
        assertEquals(FeedbackResult.Failed, send(text = "  \n "))
        // parseResult accepts an event-stream frame and reads its data line. A result without an
        // error is Sent, even with empty content.
        assertEquals(FeedbackResult.Sent, FeedbackApi.parseResult("event: message\ndata: {\"result\":{\"content\":[]}}"))
        // An error object wins over a result next to it.
        assertEquals(FeedbackResult.Failed, FeedbackApi.parseResult("""{"error":{"code":-32602},"result":{}}"""))
        // A result flagged isError whose text holds a forbidden error maps to Unavailable.
        assertEquals(FeedbackResult.Unavailable, FeedbackApi.parseResult(
            """{"result":{"isError":true,"content":[{"type":"text","text":"{\"error\":\"forbidden\"}"}]}}"""))
        assertEquals(listOf("feedback_rateLimited", "feedback_unavailable", "feedback_offline", "feedback_failed"),
            listOf(FeedbackResult.RateLimited, FeedbackResult.Unavailable, FeedbackResult.Offline, FeedbackResult.Failed)
                .map { FeedbackCopy.resultKey(it) })
        // A 75-character text is cut to a 60-character title whose last character is an ellipsis.
        val title = FeedbackApi.titleOf("x".repeat(75))
        assertEquals(60 to '…', title.length to title.last())
    }
}
