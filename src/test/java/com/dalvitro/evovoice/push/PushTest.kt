/*
 * Covers push notifications against the stub server. It registers the device token, follows a
 * token change, shows a data message as a notification and checks its tap target, and removes the
 * device when consent is withdrawn or the user signs out. Smaller tests check message parsing, tap
 * intents whose target is read only until consumed, and when to ask for notification permission.
 * MainWiring.push is pointed at StubPushRuntime during the first test and set back at its end.
 */
package com.dalvitro.evovoice.push

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.dalvitro.evovoice.MainWiring
import com.dalvitro.evovoice.stubs.StubAuth
import com.dalvitro.evovoice.stubs.StubPush
import com.dalvitro.evovoice.stubs.StubPushRuntime
import com.dalvitro.evovoice.stubs.StubRecording
import com.dalvitro.evovoice.stubs.StubRecordings
import com.dalvitro.evovoice.stubs.StubServer
import com.dalvitro.evovoice.upload.HttpsVoiceHttp
import com.dalvitro.evovoice.upload.VoiceCaller
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun registersShowsTapsAndUnregisters() {
        StubServer.start()
        StubPush.register()
        StubAuth.accountOf = { if (it == "tok-carol") "carol" else null }
        // Firebase is set up at start with the build's settings; the phone here has no Play services.
        assertTrue(PushFirebase.initialize(app, FirebaseSettings.fromBuild()))
        assertTrue(PushRuntime.create(app).enabled)
        val caller = VoiceCaller(HttpsVoiceHttp(), "https://api.example", { "tok-carol" }, { false })
        val wired = MainWiring.push
        // The registrar takes its runtime from MainWiring.push, so it gets StubPushRuntime's
        // token.
        MainWiring.push = { StubPushRuntime }
        val registrar = PushEntry.registrarFor(app)
        registrar.registerCurrent { caller }
        assertEquals(StubPushRuntime.token, StubPush.devices.values.single { it.account == "carol" }.token)
        // Token rotation registers the new token under the same device.
        assertTrue(PushEntry.onNewToken(app, "stub-fcm-token-2", registrar) { caller })
        assertEquals("stub-fcm-token-2", StubPush.devices.values.single { it.account == "carol" }.token)

        // A recording finishes: the phone receives the data message and shows it.
        StubRecordings.add(StubRecording("rec-7", "carol", "a.m4a", ByteArray(4)))
        StubRecordings.finish(StubRecordings.get("carol", "rec-7")!!, listOf("hello"))
        // Returns the messages the stub server queued for that token. Finishing rec-7 produced
        // exactly one.
        val message = StubPush.handOut("stub-fcm-token-2").single()
        // When not signed in, onMessage returns false and posts nothing; the single() below
        // confirms only one notification was shown.
        assertTrue(PushEntry.onMessage(app, message, signedIn = { true }))
        assertFalse(PushEntry.onMessage(app, message, signedIn = { false }))
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        val tap = shadowOf(shown.contentIntent).savedIntent
        assertEquals("rec-7", (PushIntents.targetOf(tap) as PushTarget.Transcript).recordingId)

        // Consent withdrawn: the device goes, and registering waits for re-consent.
        registrar.unregisterCurrent { caller }
        assertTrue(StubPush.devices.values.none { it.account == "carol" })
        // After unregistering, register refuses until consentAgreed is called.
        assertFalse(registrar.register(caller, "stub-fcm-token-2"))
        registrar.consentAgreed()
        assertTrue(registrar.register(caller, "stub-fcm-token-2"))
        // Sign-out removal uses the base URL and token directly, because no signed-in caller
        // remains.
        registrar.unregisterAfterSignOut("https://api.example", "tok-carol")
        assertTrue(StubPush.devices.values.none { it.account == "carol" })
        MainWiring.push = wired
    }

    @Test
    fun messagesParseIntoTargets() {
        // Only the two map entries are given: a summarized message with a usable id opens its
        // transcript. A failure type, a path-like id or a missing id falls back to the inbox. An
        // unknown type or no type yields null.
        fun target(type: String?, id: String?) = PushMessage.parse(mapOf("type" to type, "recordingId" to id))?.target()
        assertEquals("r1", (target("recording.summarized", "r1") as PushTarget.Transcript).recordingId)
        assertEquals(PushTarget.Inbox, target("recording.transcribe_failed", "r1"))
        assertEquals(PushTarget.Inbox, target("recording.transcribed", "../x"))
        assertEquals(PushTarget.Inbox, target("recording.transcribed", null))
        assertNull(target("recording.deleted", "r1"))
        assertNull(target(null, "r1"))
    }

    @Test
    fun notificationTapsCarryTheirTargetOnce() {
        val open = PushIntents.open(app, PushMessage(PushKind.TRANSCRIBED, "r2"))
        assertEquals("r2", (PushIntents.targetOf(open) as PushTarget.Transcript).recordingId)
        // After consume, the same intent gives no target.
        PushIntents.consume(open)
        assertNull(PushIntents.targetOf(open))
        assertNull(PushIntents.targetOf(Intent().putExtra(PushIntents.EXTRA_KIND, "other")))
        assertEquals(PushTarget.Inbox, PushIntents.targetOf(PushIntents.open(app, PushMessage(PushKind.SUMMARY_FAILED, "r2"))))
    }

    @Test
    fun notificationPermissionIsAskedOnceFromAndroid13() {
        // Asks only when push is enabled, the SDK is 33 or higher, permission is not granted and
        // it was not asked before. Each following line breaks one of these.
        assertTrue(PushPermissionPolicy.shouldAsk(pushEnabled = true, sdk = 33, granted = false, alreadyAsked = false))
        assertFalse(PushPermissionPolicy.shouldAsk(pushEnabled = true, sdk = 32, granted = false, alreadyAsked = false))
        assertFalse(PushPermissionPolicy.shouldAsk(pushEnabled = true, sdk = 35, granted = false, alreadyAsked = true))
        assertFalse(PushPermissionPolicy.shouldAsk(pushEnabled = true, sdk = 35, granted = true, alreadyAsked = false))
        assertFalse(PushPermissionPolicy.shouldAsk(pushEnabled = false, sdk = 35, granted = false, alreadyAsked = false))
    }
}
