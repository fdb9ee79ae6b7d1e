/*
 * Checks SafeLog through Robolectric's captured log under the tag evo_voice. An admitted event is
 * written once at INFO as space-separated key=value pairs. A field map with an unknown key, a
 * value in the wrong form, or no fields at all writes nothing, and the call returns false.
 */
package com.dalvitro.evovoice.log

import android.util.Log
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SafeLogTest {
    /**
     * Each captured entry becomes its priority and message, in the order written.
     */
    private fun lines() = ShadowLog.getLogsForTag("evo_voice").map { it.type to it.msg }

    @Test
    fun admittedEventGoesToLogcatAsOneLine() {
        val written = SafeLog.emit(LogEvent.build { outcome(LogCode.OK); hasAudio(true) })
        assertTrue(written)
        assertEquals(listOf(Log.INFO to "outcome=ok has_audio=true"), lines())
    }

    @Test
    fun oneBadFieldRefusesTheWholeLine() {
        assertFalse(SafeLog.emitWire(mapOf("outcome" to "ok", "user" to "someone")))
        assertFalse(SafeLog.emitWire(mapOf("has_audio" to "True")))
        assertFalse(SafeLog.emitWire(emptyMap()))
        assertEquals(emptyList<Pair<Int, String>>(), lines())
    }
}
