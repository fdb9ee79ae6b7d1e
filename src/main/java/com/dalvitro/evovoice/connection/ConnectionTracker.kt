package com.dalvitro.evovoice.connection

/**
 * Connection-state machine for the one connection indicator.
 *
 * Callers record whether a result just succeeded or failed, plus network/lifecycle
 * facts; the tracker decides what the indicator may say:
 *
 *  - success → CONNECTED;
 *  - connection loss → RECONNECTING, or OFFLINE while the network sensor reports
 *    no network;
 *  - network available again, foreground resume, or token refresh → retryNow():
 *    leaves CONNECTING and OFFLINE for RECONNECTING, and makes the retry immediately due;
 *  - background → no retry is due.
 *
 * Display policy lives here, not in the view: a phase is only rendered after it
 * persisted [SHOW_AFTER_MILLIS] (startup and ordinary flaps stay silent — the first
 * success records CONNECTED without flashing), and CONNECTED itself lingers
 * [CONNECTED_SHOW_MILLIS] ms after a shown recovery.
 *
 * All time values are opaque millisecond counts from one clock; [random] is only the
 * backoff jitter injection point.
 */
@Suppress("TooManyFunctions")
class ConnectionTracker(
    private val random: () -> Double = ReconnectBackoff::clockFraction,
    private val showAfterMillis: Long = SHOW_AFTER_MILLIS,
    private val connectedShowMillis: Long = CONNECTED_SHOW_MILLIS,
) {
    /**
     * Starting as CONNECTED with connectedUntil 0 renders nothing until a loss or
     * beginConnecting().
     */
    var phase: ConnectionPhase = ConnectionPhase.CONNECTED
        private set

    /** When the current phase started. */
    private var since: Long = 0
    /**
     * Consecutive losses in the current degraded window; reset by success and by a window
     * reopening from CONNECTED.
     */
    var failures = 0
        private set
    private var connectedUntil: Long = 0

    /** Null = no retry scheduled. Absolute time. */
    var nextRetryAt: Long? = null
        private set

    /**
     * Null until the sensor first reports; every check compares with false, so unknown counts as
     * available.
     */
    var networkAvailable: Boolean? = null
        private set
    var background = false
        private set
    var stopped = false
        private set

    /** Shows CONNECTING (after the visibility delay) until a result folds in. */
    fun beginConnecting(now: Long) {
        if (stopped) return
        phase = ConnectionPhase.CONNECTING
        since = now
        failures = 0
        nextRetryAt = null
        connectedUntil = 0
    }

    fun onSuccess(now: Long) {
        if (stopped) return
        if (phase != ConnectionPhase.CONNECTED) {
            // Only an actually shown degraded phase earns the CONNECTED flash.
            if (isShown(now)) connectedUntil = now + connectedShowMillis
            phase = ConnectionPhase.CONNECTED
        }
        failures = 0
        nextRetryAt = null
        since = now
    }

    /** Connection loss: break the current window (unshown losses are swallowed by
     *  the label gate) and schedule the next retry. */
    fun onFailure(now: Long) {
        if (stopped) return
        // A loss from CONNECTED opens a fresh window, so the label waits showAfterMillis again
        // before showing.
        if (phase == ConnectionPhase.CONNECTED) {
            since = now
            failures = 0
        }
        connectedUntil = 0
        failures += 1
        phase = if (networkAvailable == false) {
            ConnectionPhase.OFFLINE
        } else {
            ConnectionPhase.RECONNECTING
        }
        // failures is at least 1 here, so the first loss uses backoff step 0.
        nextRetryAt = now + ReconnectBackoff.delayMillis(failures - 1, random)
    }

    /**
     * Network sensor edge. false → OFFLINE (even from CONNECTED, through the label
     * gate); a drop from CONNECTED opens a fresh window. true → immediate retry.
     */
    fun onNetworkChanged(available: Boolean, now: Long) {
        if (stopped) return
        networkAvailable = available
        if (!available) {
            if (phase == ConnectionPhase.CONNECTED) {
                since = now
                failures = 0
                connectedUntil = 0
            }
            phase = ConnectionPhase.OFFLINE
            return
        }
        retryNow(now)
    }

    fun onForeground(now: Long) {
        if (stopped) return
        background = false
        retryNow(now)
    }

    fun onBackground() {
        // Not gated by stopped; it only makes retryDue return false.
        background = true
    }

    fun onTokenRefreshed(now: Long) {
        if (stopped) return
        retryNow(now)
    }

    fun shutdown() {
        stopped = true
        // stopped is permanent: every mutator except onBackground returns early from now on.
        nextRetryAt = null
    }

    fun retryDue(now: Long): Boolean {
        val at = nextRetryAt ?: return false
        if (stopped || background || phase == ConnectionPhase.CONNECTED) return false
        return now >= at
    }

    fun label(now: Long): ConnectionLabel = when (phase) {
        ConnectionPhase.CONNECTED -> if (now < connectedUntil) ConnectionLabel.CONNECTED else ConnectionLabel.NONE
        // Example with showAfterMillis 2000: since 1000 gives NONE at 2999 and CONNECTING at 3000.
        ConnectionPhase.CONNECTING -> if (now - since >= showAfterMillis) ConnectionLabel.CONNECTING else ConnectionLabel.NONE
        ConnectionPhase.RECONNECTING -> if (now - since >= showAfterMillis) ConnectionLabel.RECONNECTING else ConnectionLabel.NONE
        ConnectionPhase.OFFLINE -> if (now - since >= showAfterMillis) ConnectionLabel.OFFLINE else ConnectionLabel.NONE
    }

    private fun retryNow(now: Long) {
        // Lifecycle events don't reopen a window from CONNECTED; CONNECTING, and
        // OFFLINE with a network, become RECONNECTING.
        if (phase == ConnectionPhase.CONNECTED) return
        if (phase == ConnectionPhase.CONNECTING ||
            (phase == ConnectionPhase.OFFLINE && networkAvailable != false)
        ) {
            phase = ConnectionPhase.RECONNECTING
        }
        // Due at once, even when OFFLINE is kept because the network is reported missing.
        nextRetryAt = now
    }

    /**
     * Uses label(), so a phase still inside the visibility delay counts as not shown.
     */
    private fun isShown(now: Long): Boolean = when (label(now)) {
        ConnectionLabel.CONNECTING,
        ConnectionLabel.RECONNECTING,
        ConnectionLabel.OFFLINE,
        -> true
        ConnectionLabel.CONNECTED,
        ConnectionLabel.NONE,
        -> false
    }

    override fun toString(): String = "ConnectionTracker($phase)"

    companion object {
        /** A degraded phase must persist this long to be visible (absorbs blips). */
        const val SHOW_AFTER_MILLIS = 2000L

        /** How long CONNECTED lingers after a recovery before rendering nothing. */
        const val CONNECTED_SHOW_MILLIS = 1000L
    }
}
