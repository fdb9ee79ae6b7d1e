package com.dalvitro.evovoice.requirements

/** A requirement set's detail: its linked recordings with per-link status, its items and its versions.
 * [analyzing] = at least one link is still in progress, which is what the [SetFlow] state machine polls on. */
data class SetDetail(
    val id: String,
    val name: String,
    val links: List<SetLink>,
    val items: List<ReqItem>,
    val versions: List<VersionSummary>,
) {
    /**
     * False for a set with no links, so such a set goes straight to READY.
     */
    val analyzing: Boolean get() = links.any { it.status.inProgress }

    /** Content-free: item count only, never names, item text or versions. */
    override fun toString(): String = "SetDetail(${items.size})"
}
