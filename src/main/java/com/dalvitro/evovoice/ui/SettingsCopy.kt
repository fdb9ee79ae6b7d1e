/*
 * Holds the string-resource key names for the settings page and picks the account badge key for a
 * profile. The sixteen constants fall into page entries, account badges, sign-out confirmation,
 * about sub-items and account card labels, and ALL_KEYS lists each of them once.
 */
package com.dalvitro.evovoice.ui

import com.dalvitro.evovoice.auth.AuthProfile

/** "更多"页文案键名常量。 */
object SettingsCopy {
    const val SUPPORT = "settings_support"
    const val REPORT = "settings_report"
    const val ABOUT = "settings_about"
    const val BADGE_ORGANIZATION = "settings_account_badge_organization"
    const val BADGE_PERSONAL = "settings_account_badge_personal"
    const val SIGN_OUT_CONFIRM_TITLE = "settings_signOut_confirm_title"
    const val SIGN_OUT_CONFIRM_MESSAGE = "settings_signOut_confirm_message"
    // 关于子项：仅文案键。
    const val UPDATE_CURRENT = "settings_updateCurrent"
    const val PRIVACY = "settings_privacy"
    const val PRIVACY_PENDING = "settings_privacyPending"
    const val LICENSES = "settings_licenses"
    const val LICENSES_FAILED = "settings_licenses_failed"
    // 账号卡字段标签
    const val ACCOUNT_NAME = "settings_account_name"
    const val ACCOUNT_LOGIN_ID = "settings_account_loginId"
    const val ACCOUNT_EMAIL = "settings_account_email"
    const val ACCOUNT_ORG = "settings_account_org"

    /**
     * This list is kept by hand, so a new key constant is missing from it until it is added here.
     */
    val ALL_KEYS: List<String> = listOf(
        SUPPORT, REPORT, ABOUT, BADGE_ORGANIZATION, BADGE_PERSONAL,
        SIGN_OUT_CONFIRM_TITLE, SIGN_OUT_CONFIRM_MESSAGE,
        UPDATE_CURRENT, PRIVACY, PRIVACY_PENDING, LICENSES, LICENSES_FAILED,
        ACCOUNT_NAME, ACCOUNT_LOGIN_ID, ACCOUNT_EMAIL, ACCOUNT_ORG,
    )

    /**
     * The when has no else branch, so it compiles only while these two cases cover every
     * AuthProfile value.
     */
    fun badgeKey(profile: AuthProfile): String = when (profile) {
        AuthProfile.ORGANIZATION -> BADGE_ORGANIZATION
        AuthProfile.PERSONAL -> BADGE_PERSONAL
    }
}
