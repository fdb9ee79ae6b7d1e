package com.dalvitro.evovoice.requirements

/** One version of a set: identity, confirmer and its item tree. */
data class VersionDetail(
    val number: Int,
    val confirmedBy: String?,
    val confirmedAt: String?,
    val items: List<ReqItem>,
) {
    /** Redaction-by-default: a version carries a large item tree. */
    override fun toString(): String = "VersionDetail($number)"
}
