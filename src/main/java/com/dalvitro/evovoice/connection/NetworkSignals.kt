package com.dalvitro.evovoice.connection

/**
 * Platform network reachability sensor; start()/stop() own one listener.
 */
interface NetworkSignals {
    /**
     * The listener receives true when a network becomes available and false when it is lost.
     */
    fun start(listener: (Boolean) -> Unit)

    fun stop()
}
