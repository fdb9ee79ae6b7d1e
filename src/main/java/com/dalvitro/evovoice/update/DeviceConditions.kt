package com.dalvitro.evovoice.update

/** The device state the auto-download policy needs. */
data class DeviceConditions(
    /** The active network is unmetered. */
    val unmeteredNetwork: Boolean,
    /** The device is charging. */
    val charging: Boolean,
)
