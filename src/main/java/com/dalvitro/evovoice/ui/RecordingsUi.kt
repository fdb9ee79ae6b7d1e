package com.dalvitro.evovoice.ui

import com.dalvitro.evovoice.notice.RecordingItem
import com.dalvitro.evovoice.notice.RecordingListState
import java.time.ZoneId

/** 我的录音页状态。 */
data class RecordingsUi(
    val state: RecordingListState,
    val items: List<RecordingItem>,
    val stale: Boolean,            // 本地副本陈旧提示
    val partial: Boolean,          // 部分成功 toast
    val zoneId: ZoneId,            // 本地分组用时区
    /** 可本地播放的卡片 recordingId 集合。 */
    val localIds: Set<String> = emptySet(),
    /** 本机删除中的卡片 recordingId（删除按钮 busy/禁用）。 */
    val removingId: String? = null,
    /** 本机删除失败提示。 */
    val removeNotice: String? = null,
)
