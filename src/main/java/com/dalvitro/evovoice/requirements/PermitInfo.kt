package com.dalvitro.evovoice.requirements

/**
 * Equality still compares all seven fields, though toString shows only status.
 */
data class PermitInfo(
    val requestId: String,
    val setId: String?,
    val version: Int,
    val status: PermitStatus,
    val resultUrl: String?,
    val resultNote: String?,
    val error: String?,
) {
    // Only the status is printed; the other fields are left out.
    override fun toString(): String = "PermitInfo($status)"
}
