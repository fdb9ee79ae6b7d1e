/*
 * Holds one requirement item for the set screen; toString shows only kind and state, keeping
 * content, speaker and IDs out of its string form.
 */
package com.dalvitro.evovoice.requirements

/**
 * セット画面が描く 1 件の要件項目。サーバーの項目 (kind/state は ENUM に正規化)
 * を写像した形。`revision` は修正候補。
 */
data class ReqItem(
    val id: String,
    val content: String,
    val speaker: String?,
    val evidences: List<Evidence>,
    val kind: ItemKind,
    val state: ItemState,
    val openQuestion: String?,
    val priorityHint: String?,
    val revision: Revision?,
) {
    override fun toString(): String = "ReqItem($kind, $state)"
}
