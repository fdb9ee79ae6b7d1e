/*
 * Checks reconnect behaviour. ConnectionRuntime pumps a ConnectionCoordinator on its own tick,
 * turning network signals and watched work into a ConnectionLabel, and ReconnectBackoff spaces the
 * retries. A random source of 0.0 and showAfterMillis of 0 take jitter and waiting out of the
 * timings.
 */
package com.dalvitro.evovoice.connection

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ConnectionTest {
    private class FakeSignals : NetworkSignals {
        /**
         * Holds the runtime's listener so the test can report the network going down or coming
         * back.
         */
        var listener: (Boolean) -> Unit = {}
        override fun start(listener: (Boolean) -> Unit) { this.listener = listener }
        override fun stop() {}
    }

    /**
     * Volatile because the runtime writes it from its own thread while awaitLabel polls it.
     */
    @Volatile private var label = ConnectionLabel.NONE

    /**
     * Polls every 5 ms for up to 5 s and then asserts, so a label that never arrives fails showing
     * the last one seen.
     */
    private fun awaitLabel(wanted: ConnectionLabel) {
        val end = System.currentTimeMillis() + 5000
        while (label != wanted && System.currentTimeMillis() < end) Thread.sleep(5)
        assertEquals(wanted, label)
    }

    @Test fun lostWorkIsRedoneWhenTheConnectionReturns() {
        val signals = FakeSignals()
        val tracker = ConnectionTracker(random = { 0.0 }, showAfterMillis = 0)
        val runtime = ConnectionRuntime(signals, onLabel = { label = it }, tracker = tracker, tickMillis = 10)
        var lost = true
        var retries = 0
        // As MainActivity.setupConnection wires it.
        runtime.coordinator.beginConnecting()
        // wanted reports the work as lost until trigger runs; trigger counts a retry and marks the
        // work done.
        runtime.coordinator.watch(id = "inbox", wanted = { lost }, trigger = { retries++; lost = false })
        runtime.start()
        runtime.foreground()
        awaitLabel(ConnectionLabel.CONNECTED)
        assertEquals(1, retries)

        // Losing the network and the work together shows OFFLINE. When the network returns, the
        // watch is triggered again, which makes two retries.
        signals.listener(false)
        lost = true
        awaitLabel(ConnectionLabel.OFFLINE)
        signals.listener(true)
        awaitLabel(ConnectionLabel.CONNECTED)
        assertEquals(2, retries)
        runtime.stop()
    }

    @Test fun aWatchFailingFromTheStartIsRetriedOnTheBackoff() {
        var now = 0L
        val coordinator = ConnectionCoordinator(ConnectionTracker(random = { 0.0 }, showAfterMillis = 0), clock = { now })
        var retries = 0
        coordinator.beginConnecting()
        coordinator.watch(id = "inbox", wanted = { true }, trigger = { retries++ })
        coordinator.pump()
        // Across two pumps a minute apart the trigger runs once, and since wanted never turns
        // false the label still reads RECONNECTING.
        now += 60_000
        assertEquals(ConnectionLabel.RECONNECTING, coordinator.pump())
        assertEquals(1, retries)
    }

    @Test fun backoffDoublesToACapWithJitter() {
        // The results fit a 500 ms base doubled per attempt, capped at 15 s, then multiplied by
        // one plus the random fraction. Attempt 3 gives 4000, and 4000 × 1.5 = 6000. A negative
        // attempt counts as 0.
        assertEquals(500L, ReconnectBackoff.delayMillis(0) { 0.0 })
        assertEquals(500L, ReconnectBackoff.delayMillis(-3) { 0.0 })
        assertEquals(6000L, ReconnectBackoff.delayMillis(3) { 0.5 })
        assertEquals(15_000L, ReconnectBackoff.delayMillis(40) { 0.0 })
        assertTrue(ReconnectBackoff.delayMillis(40) { 0.999 } < 30_000L)
        assertTrue(ReconnectBackoff.clockFraction() in 0.0..<1.0)
    }
}
