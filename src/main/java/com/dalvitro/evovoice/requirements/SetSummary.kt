package com.dalvitro.evovoice.requirements

/** One row for the sets list. */
data class SetSummary(
    val id: String,
    val name: String,
    val recordingCount: Int,
    val itemCount: Int,
) {
    /** Redaction-by-default: never dump payload text via toString. */
    override fun toString(): String = "SetSummary"
}
