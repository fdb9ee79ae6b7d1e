package com.dalvitro.evovoice.ui

import com.dalvitro.evovoice.auth.AccountClaims
import com.dalvitro.evovoice.auth.AuthProfile
import com.dalvitro.evovoice.update.InstallState
import com.dalvitro.evovoice.update.UpdateCheck

/** 设置页渲染所需的快照。 */
data class SettingsUi(
    val versionName: String,
    val versionCode: Int,
    val updateVisible: Boolean,
    val update: UpdateCheck?,
    val install: InstallState,
    // 更新偏好
    val autoDownload: Boolean = true,
    val autoInstall: Boolean = false,
    val systemNotification: Boolean = true,
    val canInstall: Boolean = true,
    // 本地数据
    val localCount: Int = 0,
    val localBytes: Long = 0L,
    /** 上次清理条数，可为 null。 */
    val clearedCount: Int? = null,
    // 账号
    val accountProfile: AuthProfile? = null,
    val accountClaims: AccountClaims? = null,
    // 隐私
    val consentGiven: Boolean = false,
    val consentWithdrawn: Boolean = false,
    val feedbackVisible: Boolean = false,
    val privacyVisible: Boolean = false,
)
