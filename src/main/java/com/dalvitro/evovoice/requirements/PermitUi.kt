package com.dalvitro.evovoice.requirements

/**
 * What the result screen should render for a recording-request, derived from the row for the current
 * recording's version. [needsRegrant] tells the screen there is an older-version request that must
 * NOT be shown as this version's — it offers a fresh grant instead.
 */
data class PermitUi(
    /** the current-version permit status, or null if none / the row is an older version. */
    val status: PermitStatus?,
    /** done link, only when [status] is DONE. */
    val link: String?,
    /** a result note for this version, if the cloud shared one (absent on older rows). */
    val note: String?,
    /** failure reason for this version, if the cloud reported one (absent on older rows). */
    val error: String?,
    val showGrant: Boolean,
    val showCancel: Boolean,
    val needsRegrant: Boolean,
)
