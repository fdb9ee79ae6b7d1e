package com.dalvitro.evovoice.push

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @Test
    fun messagesParseIntoTargets() {
        fun target(type: String?, id: String?) = PushMessage.parse(mapOf("type" to type, "recordingId" to id))?.target()
        assertEquals("r1", (target("recording.summarized", "r1") as PushTarget.Transcript).recordingId)
        assertEquals(PushTarget.Inbox, target("recording.transcribe_failed", "r1"))
        assertEquals(PushTarget.Inbox, target("recording.transcribed", "../x"))
        assertEquals(PushTarget.Inbox, target("recording.transcribed", null))
        assertNull(target("recording.deleted", "r1"))
        assertNull(target(null, "r1"))
    }

    @Test
    fun notificationPermissionIsAskedOnceFromAndroid13() {
        assertTrue(PushPermissionPolicy.shouldAsk(pushEnabled = true, sdk = 33, granted = false, alreadyAsked = false))
        assertFalse(PushPermissionPolicy.shouldAsk(pushEnabled = true, sdk = 32, granted = false, alreadyAsked = false))
        assertFalse(PushPermissionPolicy.shouldAsk(pushEnabled = true, sdk = 35, granted = false, alreadyAsked = true))
        assertFalse(PushPermissionPolicy.shouldAsk(pushEnabled = true, sdk = 35, granted = true, alreadyAsked = false))
        assertFalse(PushPermissionPolicy.shouldAsk(pushEnabled = false, sdk = 35, granted = false, alreadyAsked = false))
    }
}
