package com.dalvitro.evovoice.connection

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Steers a [ConnectionTracker] from the lifecycle hooks. Beyond the tracker it owns the
 * retry [Watch]es: pump() runs every drive tick and, when a watch is failing and a
 * backoff step is due, calls its [Watch.retry].
 *
 * Injected clock and wake callbacks.
 */
class ConnectionCoordinator(
    private val tracker: ConnectionTracker,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val wake: () -> Unit = {},
) {
    /** A job that can report loss and must be retried on the backoff curve. */
    class Watch(
        val name: String,
        val isFailing: () -> Boolean,
        val retry: () -> Unit,
    ) {
        override fun toString(): String = "Watch($name)"
    }

    // Copy-on-write lists let pump() iterate while watch() or onTrigger() add entries from other
    // threads.
    private val watches = CopyOnWriteArrayList<Watch>()

    private val triggerListeners = CopyOnWriteArrayList<() -> Unit>()

    fun watch(id: String, wanted: () -> Boolean, trigger: () -> Unit) {
        watches.add(Watch(id, wanted, trigger))
    }

    /**
     * Registers a callback fired on network-rise / foreground / token-refresh — the
     * triggers that ask "try now" rather than update state.
     */
    fun onTrigger(listener: () -> Unit) {
        triggerListeners += listener
    }

    fun label(): ConnectionLabel =
        synchronized(this) { tracker.label(clock()) }

    fun beginConnecting() = synchronized(this) {
        tracker.beginConnecting(clock())
    }

    fun networkChanged(available: Boolean) {
        synchronized(this) { tracker.onNetworkChanged(available, clock()) }
        // Only a rise asks for an immediate retry; a drop just moves the tracker to OFFLINE.
        if (available) fire()
    }

    fun foreground() {
        synchronized(this) { tracker.onForeground(clock()) }
        fire()
    }

    fun background() = synchronized(this) { tracker.onBackground() }

    fun tokenRefreshed() {
        synchronized(this) { tracker.onTokenRefreshed(clock()) }
        fire()
    }

    fun shutdown() = synchronized(this) { tracker.shutdown() }

    private fun fire() {
        triggerListeners.forEach {
            try {
                it()
            } catch (@Suppress("TooGenericExceptionCaught") _: RuntimeException) {
            }
        }
        // Runs after the lock is released and asks for one extra tick, so the retry made due by
        // the trigger runs without waiting for the next scheduled tick.
        wake()
    }

    /**
     * One drive tick: retries the failing watches when a backoff step is due, folds in
     * the results, and returns the label to display.
     */
    fun pump(): ConnectionLabel {
        val toRetry = synchronized(this) {
            val now = clock()
            val failing = watches.filter { it.isFailing() }
            when {
                failing.isEmpty() -> {
                    // No watch reports loss: connection-level success unless the
                    // network sensor says there is no network.
                    if (tracker.networkAvailable != false) tracker.onSuccess(now)
                    return tracker.label(now)
                }
                // The first failing tick after CONNECTED or CONNECTING records the loss and
                // schedules backoff; an already degraded phase keeps its existing schedule.
                tracker.phase == ConnectionPhase.CONNECTED || tracker.phase == ConnectionPhase.CONNECTING ->
                    tracker.onFailure(now)
            }
            // When no retry is due, the tick ends here; otherwise the failing list leaves the
            // lock.
            if (tracker.retryDue(now)) failing else return tracker.label(now)
        }
        // The retries run outside the lock.
        toRetry.forEach { w ->
            try {
                // A throwing retry is swallowed so the remaining watches still run; the outcome is
                // judged by isFailing afterwards.
                w.retry()
            } catch (@Suppress("TooGenericExceptionCaught") _: RuntimeException) {
            }
        }
        return synchronized(this) {
            val now = clock()
            when {
                // Watches are polled again after retrying; a still-failing one schedules the next
                // backoff step, and an unknown (null) network counts as available.
                watches.any { it.isFailing() } -> tracker.onFailure(now)
                tracker.networkAvailable == false -> Unit
                else -> tracker.onSuccess(now)
            }
            tracker.label(now)
        }
    }

    override fun toString(): String = "ConnectionCoordinator"
}
