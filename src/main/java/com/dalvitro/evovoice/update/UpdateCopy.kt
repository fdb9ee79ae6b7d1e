/*
 * Defines every message key of the update and settings screens as a string constant, plus
 * ALL_KEYS, a hand-written list holding all 40 of them in an order that differs from the
 * declarations. failureKey turns each of the nine UpdateFailure values into its ERROR_* key.
 * isDownloadPhase treats every failure except INSTALL_PERMISSION and LAUNCH as a download-phase
 * failure. The list is not derived from the constants, so a new key must be added to ALL_KEYS by
 * hand.
 */
package com.dalvitro.evovoice.update

/**
 * 整个 update 子系统的文案键（message catalog）。
 *
 * 键只在这里定义——UI 一律取本 object 的常量；[ALL_KEYS] 列出全部键。
 */
object UpdateCopy {
    /**
     * These are const val, so each string value is inlined at every use site at compile time;
     * changing a value changes it everywhere it is used.
     */
    const val SETTINGS_TITLE = "settings_title"
    const val SETTINGS_VERSION = "settings_version"
    const val SETTINGS_BUILD = "settings_build"
    const val SETTINGS_ACCOUNT = "settings_account"
    const val SETTINGS_NOTIFICATIONS = "settings_notifications"
    const val SETTINGS_NOTIFICATIONS_OPEN = "settings_notifications_open"
    const val SETTINGS_UPDATE = "settings_update"
    const val UPDATE_CHECKING = "update_checking"
    const val UPDATE_AVAILABLE = "update_available"
    const val UPDATE_DOWNLOADING = "update_downloading"
    const val UPDATE_INSTALL = "update_install"
    const val UPDATE_OPEN = "update_open"
    const val UPDATE_LAUNCHED = "update_launched"
    const val UPDATE_FAILED = "update_failed"
    /**
     * The value's casing differs from the constant name, since the suffix is "upToDate". Values
     * are written independently of constant names.
     */
    const val UPDATE_UP_TO_DATE = "update_upToDate"
    /**
     * ERROR_* values carry the "update_error_" prefix even though the constant names omit
     * "UPDATE_".
     */
    const val ERROR_NETWORK = "update_error_network"
    const val ERROR_HASH = "update_error_hash"
    const val ERROR_NO_HASH = "update_error_noHash"
    const val ERROR_SIZE = "update_error_size"
    const val ERROR_STORAGE = "update_error_storage"
    const val ERROR_PERMISSION = "update_error_permission"
    const val ERROR_LAUNCH = "update_error_launch"
    const val ERROR_SIGNATURE_MISSING = "update_error_signatureMissing"
    const val ERROR_SIGNATURE_INVALID = "update_error_signatureInvalid"
    const val UPDATE_READY = "update_ready"
    const val UPDATE_INSTALL_NOW = "update_installNow"
    const val UPDATE_LATER = "update_later"
    const val UPDATE_DOWNLOAD_FAILED = "update_downloadFailed"
    const val SETTINGS_AUTO_DOWNLOAD = "settings_autoDownload"
    const val SETTINGS_AUTO_INSTALL = "settings_autoInstall"
    const val UPDATE_CHECK = "update_check"
    const val UPDATE_RECHECK = "update_recheck"
    const val UPDATE_CHANNEL = "update_channel"
    const val SETTINGS_AUTO_DOWNLOAD_HINT = "settings_autoDownload_hint"
    const val SETTINGS_AUTO_INSTALL_HINT = "settings_autoInstall_hint"

    /** 系统通知开关及其提示。 */
    const val SETTINGS_SYSTEM_NOTIFICATION = "settings_systemNotification"
    const val SETTINGS_SYSTEM_NOTIFICATION_HINT = "settings_systemNotification_hint"

    /** 账号类型（组织 / 个人）。 */
    const val SETTINGS_ACCOUNT_ORGANIZATION = "settings_account_organization"
    const val SETTINGS_ACCOUNT_PERSONAL = "settings_account_personal"
    /**
     * Like every constant here, this one is listed in ALL_KEYS; it is the last entry there.
     */
    const val SETTINGS_SIGNING_OUT = "settings_signingOut"

    /** 全部文案键。 */
    val ALL_KEYS: List<String> = listOf(
        SETTINGS_TITLE,
        SETTINGS_VERSION,
        SETTINGS_BUILD,
        SETTINGS_ACCOUNT,
        SETTINGS_NOTIFICATIONS,
        SETTINGS_NOTIFICATIONS_OPEN,
        SETTINGS_UPDATE,
        UPDATE_CHECKING,
        UPDATE_AVAILABLE,
        UPDATE_INSTALL,
        UPDATE_OPEN,
        UPDATE_DOWNLOADING,
        UPDATE_LAUNCHED,
        UPDATE_FAILED,
        UPDATE_UP_TO_DATE,
        ERROR_NETWORK,
        ERROR_HASH,
        ERROR_NO_HASH,
        ERROR_SIZE,
        ERROR_STORAGE,
        ERROR_PERMISSION,
        ERROR_LAUNCH,
        ERROR_SIGNATURE_MISSING,
        ERROR_SIGNATURE_INVALID,
        UPDATE_READY,
        UPDATE_INSTALL_NOW,
        UPDATE_LATER,
        SETTINGS_AUTO_DOWNLOAD,
        SETTINGS_AUTO_INSTALL,
        SETTINGS_SYSTEM_NOTIFICATION,
        UPDATE_CHANNEL,
        UPDATE_CHECK,
        UPDATE_RECHECK,
        UPDATE_DOWNLOAD_FAILED,
        SETTINGS_AUTO_DOWNLOAD_HINT,
        SETTINGS_AUTO_INSTALL_HINT,
        SETTINGS_SYSTEM_NOTIFICATION_HINT,
        SETTINGS_ACCOUNT_ORGANIZATION,
        SETTINGS_ACCOUNT_PERSONAL,
        SETTINGS_SIGNING_OUT,
    )

    /**
     * The when is an expression over the enum with no else branch, so adding an UpdateFailure
     * value fails compilation until it is mapped here.
     */
    fun failureKey(reason: UpdateFailure): String = when (reason) {
        UpdateFailure.NETWORK -> ERROR_NETWORK
        UpdateFailure.NO_HASH -> ERROR_NO_HASH
        // Some names differ between enum and key: HASH_MISMATCH maps to "update_error_hash", and
        // TOO_LARGE maps to "update_error_size".
        UpdateFailure.HASH_MISMATCH -> ERROR_HASH
        UpdateFailure.TOO_LARGE -> ERROR_SIZE
        UpdateFailure.STORAGE -> ERROR_STORAGE
        UpdateFailure.INSTALL_PERMISSION -> ERROR_PERMISSION
        UpdateFailure.LAUNCH -> ERROR_LAUNCH
        // The two signature failures come from checkSignature and missingSignature in
        // UpdateClient, and both count as download-phase failures.
        UpdateFailure.SIGNATURE_MISSING -> ERROR_SIGNATURE_MISSING
        UpdateFailure.SIGNATURE_INVALID -> ERROR_SIGNATURE_INVALID
    }

    /** 是否为安装器启动前（下载阶段）的失败。 */
    fun isDownloadPhase(reason: UpdateFailure): Boolean =
        reason != UpdateFailure.INSTALL_PERMISSION && reason != UpdateFailure.LAUNCH
}
