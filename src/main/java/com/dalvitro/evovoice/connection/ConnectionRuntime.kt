/*
 * Drives a ConnectionCoordinator from its executor: foreground schedules a fixed-delay tick that
 * calls pump, background cancels that tick, and the coordinator's wake hook queues one extra tick
 * on demand. Each tick forwards the label to onLabel only when it differs from the previous one.
 * start hooks up the network signals once, and stop is final: it shuts down the tracker, the
 * ticker, the signals and the executor.
 */
package com.dalvitro.evovoice.connection

import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * The wired service: owns a [ConnectionCoordinator], pumps it every [tickMillis]
 * while in foreground, and reports label changes to [onLabel].
 */
class ConnectionRuntime(
    private val signals: NetworkSignals,
    private val onLabel: (ConnectionLabel) -> Unit,
    tracker: ConnectionTracker = ConnectionTracker(),
    private val tickMillis: Long = TICK_MILLIS,
    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "connection").apply { isDaemon = true }
    },
) {
    // Passing wake = ::kick means a network rise, a foreground or a token refresh queues an
    // immediate tick instead of waiting for the next scheduled one.
    val coordinator = ConnectionCoordinator(tracker, wake = ::kick)

    private var started = false
    private var stopped = false

    /** Guarded by `this`. */
    private var ticker: ScheduledFuture<*>? = null
    // Starts at NONE, so a first tick that also yields NONE reports nothing.
    private var last = ConnectionLabel.NONE

    @Synchronized
    fun start() {
        if (started || stopped) return
        started = true
        signals.start { available -> coordinator.networkChanged(available) }
    }

    @Synchronized
    fun foreground() {
        if (stopped) return
        schedule()
        coordinator.foreground()
    }

    @Synchronized
    fun background() {
        if (stopped) return
        coordinator.background()
        ticker?.cancel(false)
        ticker = null
    }

    @Synchronized
    fun stop() {
        if (stopped) return
        stopped = true
        coordinator.shutdown()
        ticker?.cancel(false)
        ticker = null
        signals.stop()
        executor.shutdownNow()
    }

    private fun schedule() {
        if (ticker != null) return
        try {
            ticker = executor.scheduleWithFixedDelay(::tickOnce, 0, tickMillis, TimeUnit.MILLISECONDS)
        } catch (_: RejectedExecutionException) {
        }
    }

    /** Runs one extra tick on the executor. */
    private fun kick() {
        // Once stop has shut the executor down, execute throws and the extra tick is dropped.
        try {
            executor.execute(::tickOnce)
        } catch (_: RejectedExecutionException) {
        }
    }

    private fun tickOnce() {
        val label = coordinator.pump()
        if (label != last) {
            last = label
            onLabel(label)
        }
    }

    override fun toString(): String = "ConnectionRuntime"

    companion object {
        /** Default tick interval while in foreground. */
        const val TICK_MILLIS = 500L
    }
}
