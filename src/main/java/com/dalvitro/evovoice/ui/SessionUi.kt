package com.dalvitro.evovoice.ui

import com.dalvitro.evovoice.session.SessionState

/**
 * 会话页 UI 合并状态：会话状态机 + 计时 + errorKey + 失败行文案。
 * [failureLine] 是失败状态下的可本地化文案，其余态给 null。
 */
data class SessionUi(
    val state: SessionState,
    val elapsedSec: Int,
    val errorKey: String?,
    val failureLine: String?,
    /** 失败态是否可再录。 */
    val recordAgain: Boolean = true,
)
