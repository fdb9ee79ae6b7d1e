package com.dalvitro.evovoice.requirements

/** A linked recording with its analysis [status]. */
data class SetLink(val recordingId: String, val status: LinkStatus, val error: String?) {
    /** Content-free: status only — never the error text or ids. */
    override fun toString(): String = "SetLink($status)"
}
