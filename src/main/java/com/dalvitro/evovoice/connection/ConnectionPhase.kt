package com.dalvitro.evovoice.connection

/** Where the tracker believes the server is. */
enum class ConnectionPhase { CONNECTING, CONNECTED, RECONNECTING, OFFLINE }
