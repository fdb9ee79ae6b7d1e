package com.dalvitro.evovoice.requirements

/** One revision of content, with optional evidence. */
data class Revision(
    val content: String,
    val evidence: Evidence?,
) {
    /**
     * Replaces the data-class default, so evidence is never printed either.
     */
    override fun toString(): String = "Revision" // content is not printed
}
