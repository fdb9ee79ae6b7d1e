package com.dalvitro.evovoice.requirements

/** Summary of a version without item details. */
data class VersionSummary(
    /** Version number. */
    val number: Int,
    /** Who confirmed this version, or null. */
    val confirmedBy: String?,
    /** Timestamp of confirmation, or null. */
    val confirmedAt: String?,
    /** Number of requirement items belonging to this version. */
    val itemCount: Int,
) {
    /**
     * Replaces the generated data class text with only the number, so confirmedBy, confirmedAt and
     * itemCount never appear in logs or string output.
     */
    override fun toString(): String = "VersionSummary($number)"
}
