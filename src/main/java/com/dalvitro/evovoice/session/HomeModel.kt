/*
 * Derives home card controls and the mic notice catalog key from one MicPermission value, while
 * the file picker shows in every permission state.
 */
package com.dalvitro.evovoice.session

/** 홈 카드 구성 모델. */
class HomeModel(val mic: MicPermission) {
    /**
     * Start is hidden when permission is DENIED or BLOCKED.
     */
    val showStart: Boolean
        get() = mic == MicPermission.NOT_DETERMINED || mic == MicPermission.GRANTED
    val showFilePicker: Boolean get() = true
    val micNoticeKey: String?
        get() = when (mic) {
            MicPermission.DENIED -> "perm_mic_rationale"
            MicPermission.BLOCKED -> "perm_mic_blocked"
            else -> null
        }
    val showAllowButton: Boolean get() = mic == MicPermission.DENIED
    val showOpenSettingsButton: Boolean get() = mic == MicPermission.BLOCKED
}
