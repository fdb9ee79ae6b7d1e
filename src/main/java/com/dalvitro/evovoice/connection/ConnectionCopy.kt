package com.dalvitro.evovoice.connection

/**
 * The bounded label vocabulary the connection indicator may ever display: four
 * states, four resource keys, nothing else.
 */
object ConnectionCopy {
    const val CONNECTING = "connection_status_connecting"
    const val RECONNECTING = "connection_status_reconnecting"
    const val OFFLINE = "connection_status_offline"
    const val CONNECTED = "connection_status_connected"

    /**
     * Every key keyFor can return, in ConnectionLabel order without NONE.
     */
    val ALL_KEYS = listOf(CONNECTING, RECONNECTING, OFFLINE, CONNECTED)

    fun keyFor(label: ConnectionLabel): String? = when (label) {
        // NONE has no key: the indicator shows nothing.
        ConnectionLabel.NONE -> null
        ConnectionLabel.CONNECTING -> CONNECTING
        ConnectionLabel.RECONNECTING -> RECONNECTING
        ConnectionLabel.OFFLINE -> OFFLINE
        ConnectionLabel.CONNECTED -> CONNECTED
    }
}
