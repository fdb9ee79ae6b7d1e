package com.dalvitro.evovoice

import com.dalvitro.evovoice.device.ContentSource

/**
 * 應用畫面路由。
 */
internal sealed interface Screen {
    /** Home — 啟動畫面。 */
    data object Home : Screen
    /** Requirements：需求畫面；[from] 為進入前的畫面。 */
    class Requirements(val from: Screen) : Screen
    /** Recording — 錄音畫面。 */
    data object Recording : Screen
    /** Live — 即時畫面。 */
    data object Live : Screen
    /** File — 檔案匯入送出前確認卡。 */
    class FileConfirm(val source: ContentSource) : Screen
    /** Failure/Notice — 失敗通知。 */
    class FailedNotice(
        val fileName: String,
        val errorCode: String?,
        // true = 由錄音清單點失敗錄音進入。
        val fromList: Boolean = false,
    ) : Screen

    /**
     * Transcript — 逐字稿。
     */
    class Transcript(
        val recordingId: String,
        val fileName: String?,
        val fromNotice: Boolean,
        // true = 由錄音清單點轉錄進入。
        val fromList: Boolean = false,
    ) : Screen
    /** Settings — 個人設定。 */
    data object Settings : Screen
    /** 錄音清單。 */
    data object Recordings : Screen
    /** Accepted — 已受理。 */
    class Accepted(
        val fileLine: String,
        val speakerCount: Int?,
        val recordingId: String,
    ) : Screen
    /** Player — 原檔播放。 */
    class Player(val recordingId: String, val fileName: String) : Screen
    /** Inbox。 */
    data object Inbox : Screen
    /**
     * Open Source Licenses — 開源授權清單。
     */
    data object Licenses : Screen
    /**
     * Feedback — 意見回饋表單。
     */
    data object Feedback : Screen
}
