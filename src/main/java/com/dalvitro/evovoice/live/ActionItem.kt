/*
 * Plain value holder for an action item's text, optional owner and optional due value.
 */
package com.dalvitro.evovoice.live

data class ActionItem(
    val text: String,
    val owner: String? = null,
    val due: String? = null,
) {
    /**
     * Returns only the class name, so text, owner and due never appear in string output.
     */
    override fun toString(): String = "ActionItem"
}
