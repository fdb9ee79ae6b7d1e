package com.dalvitro.evovoice.requirements

/**
 * An item with its content, kind and supporting [evidences].
 */
data class HandoffItem(
    val content: String,
    val kind: ItemKind,
    val evidences: List<Evidence>,
) {
    /**
     * Prints only the kind; content and evidences stay out of string output.
     */
    override fun toString(): String = "HandoffItem($kind)"
}
