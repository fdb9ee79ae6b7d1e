package com.dalvitro.evovoice.connection

/** The only thing the indicator may display: one label, or nothing. */
enum class ConnectionLabel { NONE, CONNECTING, RECONNECTING, OFFLINE, CONNECTED }
