package com.dalvitro.evovoice.requirements

/**
 * A recording-request permit's server-owned status. [CHECKING] is the state shown as "verifying",
 * also used for any wire status that is not recognised.
 */
enum class PermitStatus(val wire: String) {
    PENDING("pending"),
    PROCESSING("processing"),
    DONE("done"),
    FAILED("failed"),
    CANCELED("canceled"),
    CHECKING("checking"),
    ;

    /**
     * Matching is exact and case-sensitive, so null, "Pending" or any unknown text all decode to
     * CHECKING.
     */
    companion object {
        /** Decode a wire status, falling back to the safest non-terminal state. */
        fun of(text: String?): PermitStatus =
            entries.firstOrNull { it.wire == text } ?: CHECKING
    }
}
