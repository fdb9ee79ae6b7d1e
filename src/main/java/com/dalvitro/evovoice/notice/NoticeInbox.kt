package com.dalvitro.evovoice.notice

import com.dalvitro.evovoice.connection.isConnectionLoss
import com.dalvitro.evovoice.upload.UploadError

/**
 * The notices inbox and the home badge: the server's list less the notices dismissed on this
 * device, split into unread and read. Opening an unread notice moves it to read at once and puts
 * it back when the server refuses. Called from one worker thread; [connectionLost] and
 * [markAllRunning] may be read from others.
 */
class NoticeInbox(
    private val source: NoticeSource,
    private val dismissed: DismissedNotices,
    private val limit: Int = 200,
) {
    val badge = NoticeBadge()

    var state: InboxState = InboxState.LOADING
        private set
    var items: List<Notice> = emptyList()
        private set
    val unreadItems: List<Notice> get() = items.filter { it.noticeState == NoticeState.UNREAD }
    val readItems: List<Notice> get() = items.filter { it.noticeState == NoticeState.READ }
    var banner: InboxBanner = InboxBanner.NONE
        private set
    /** How many notices the last mark-all changed on the server. */
    var markedCount: Int = 0
        private set
    /** The server returned [limit] rows, so it may hold more. */
    var partial: Boolean = false
        private set
    val showMarkAll: Boolean get() = unreadItems.isNotEmpty()
    @Volatile
    var markAllRunning: Boolean = false
        private set
    var unauthorized: Boolean = false
        private set
    @Volatile
    var connectionLost: Boolean = false
        private set

    fun load() {
        val hadItems = items.isNotEmpty()
        if (!hadItems) state = InboxState.LOADING
        when (val r = source.list(limit)) {
            is ApiResult.Ok -> {
                partial = r.value.size >= limit
                val gone = dismissed.ids()
                items = r.value.filterNot { it.recordingId in gone }
                connectionLost = false
                state = if (items.isEmpty()) InboxState.EMPTY else InboxState.SUCCESS
                confirmBadge()
                banner = if (badge.stale) InboxBanner.BADGE_STALE else InboxBanner.NONE
            }
            is ApiResult.Err -> {
                connectionLost = isConnectionLoss(r.error)
                when {
                    r.error == UploadError.UNAUTHORIZED -> unauthorized = true
                    // Offline with notices already shown keeps them, under the stale banner.
                    r.error == UploadError.OFFLINE && hadItems -> banner = InboxBanner.OFFLINE_STALE
                    r.error == UploadError.OFFLINE -> state = InboxState.OFFLINE
                    !hadItems -> state = InboxState.ERROR
                }
            }
        }
    }

    /** Asks the server for the unread count; a failure only marks the badge stale. */
    fun confirmBadge() {
        badge.onFetched(source.unreadCount())
    }

    /** Marks an unread notice read: at once on screen, undone when the server refuses. */
    fun open(recordingId: String) {
        val item = items.firstOrNull { it.recordingId == recordingId } ?: return
        if (item.noticeState != NoticeState.UNREAD) return
        setNoticeState(recordingId, NoticeState.READ)
        badge.decrement()
        val r = source.markRead(recordingId) as? ApiResult.Err ?: return
        setNoticeState(recordingId, NoticeState.UNREAD)
        badge.increment()
        when (r.error) {
            UploadError.UNAUTHORIZED -> unauthorized = true
            UploadError.NOT_FOUND -> banner = InboxBanner.NOT_FOUND
            else -> banner = InboxBanner.READ_FAILED
        }
    }

    fun markAll() {
        markAllRunning = true
        when (val r = source.markAllRead()) {
            is ApiResult.Ok -> {
                markedCount = r.value
                items = items.map { it.copy(noticeState = NoticeState.READ) }
                badge.onFetched(ApiResult.Ok(0))
                banner = InboxBanner.MARK_ALL_DONE
            }
            is ApiResult.Err -> failBulk(r.error)
        }
        markAllRunning = false
    }

    /** Marks the notice read on the server, then hides it on this device. */
    fun dismiss(recordingId: String) {
        val item = items.firstOrNull { it.recordingId == recordingId } ?: return
        if (item.noticeState == NoticeState.UNREAD) {
            val r = source.markRead(recordingId)
            // A notice the server no longer has can go as well.
            if (r is ApiResult.Err && r.error != UploadError.NOT_FOUND) {
                if (r.error == UploadError.UNAUTHORIZED) unauthorized = true
                else banner = InboxBanner.READ_FAILED
                return
            }
            badge.decrement()
        }
        dismissed.add(recordingId)
        drop(setOf(recordingId))
    }

    /** Marks everything read on the server (when something is unread), then hides every notice. */
    fun dismissAll() {
        if (items.isEmpty()) return
        markAllRunning = true
        if (unreadItems.isNotEmpty()) {
            val r = source.markAllRead()
            if (r is ApiResult.Err) {
                failBulk(r.error)
                markAllRunning = false
                return
            }
            badge.onFetched(ApiResult.Ok(0))
        }
        val ids = items.map { it.recordingId }.toSet()
        dismissed.addAll(ids)
        drop(ids)
        markAllRunning = false
    }

    private fun failBulk(error: UploadError) {
        if (error == UploadError.UNAUTHORIZED) unauthorized = true
        else banner = InboxBanner.MARK_ALL_FAILED
    }

    private fun drop(ids: Set<String>) {
        items = items.filterNot { it.recordingId in ids }
        if (items.isEmpty() && state == InboxState.SUCCESS) state = InboxState.EMPTY
    }

    private fun setNoticeState(recordingId: String, to: NoticeState) {
        items = items.map { if (it.recordingId == recordingId) it.copy(noticeState = to) else it }
    }

    override fun toString(): String = "NoticeInbox($state)"

    companion object {
        /** Where opening a notice leads, mapped like RecordingList.targetOf. */
        fun targetOf(n: Notice): OpenTarget = when {
            n.isFailed -> OpenTarget.Failed(n.recordingId, n.fileName, n.errorCode)
            n.isDone -> OpenTarget.Transcript(n.recordingId)
            else -> OpenTarget.Unknown(n.recordingId)
        }
    }
}
