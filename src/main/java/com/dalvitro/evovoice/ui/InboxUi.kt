package com.dalvitro.evovoice.ui

import com.dalvitro.evovoice.notice.InboxState
import com.dalvitro.evovoice.notice.Notice
import java.time.ZoneId

/**
 * Everything the Inbox screen shows, already split into unread and read sections
 * so the Compose layer stays declarative.
 */
internal data class InboxUi(
    val state: InboxState,
    val unread: List<Notice>,
    val read: List<Notice>,
    /** Copy key for the banner, or null when no banner shows. */
    val bannerKey: String?,
    /** Count shown alongside the banner. */
    val bannerCount: Int,
    val partial: Boolean,
    /** Whether the mark-all action is offered. */
    val showMarkAll: Boolean,
    val markAllRunning: Boolean,
    /** Clock and zone captured when the model was built, for relative/absolute time. */
    val nowMillis: Long,
    val zoneId: ZoneId,
)
