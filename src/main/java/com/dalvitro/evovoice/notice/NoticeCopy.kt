package com.dalvitro.evovoice.notice

import com.dalvitro.evovoice.session.UiCopy

/**
 * 알림함·녹음목록 화면 문구 키의 단일 출처.
 */
object NoticeCopy {
    const val TITLE = "notices_title"
    const val REFRESH = "notices_refresh"
    const val BACK = "notices_back"
    const val CANCEL = "notices_cancel"
    const val SECTION_UNREAD = "notices_section_unread"
    const val SECTION_READ = "notices_section_read"
    const val UNREAD_MARK = "notices_unreadMark"
    const val MARK_ALL = "notices_markAll"
    const val MARK_ALL_CONFIRM = "notices_markAll_confirm"
    const val MARK_ALL_IRREVERSIBLE = "notices_markAll_irreversible"
    const val MARK_ALL_DONE = "notices_markAll_done"
    const val MARK_ALL_FAILED = "notices_markAll_failed"
    const val READ_FAILED = "notices_read_failed"
    const val READ_NOT_FOUND = "notices_read_notFound"
    const val EMPTY = "notices_empty"
    const val EMPTY_DETAIL = "notices_empty_detail"
    const val ERROR = "notices_error"
    const val OFFLINE = "notices_offline"
    const val OFFLINE_NONE = "notices_offline_none"
    const val PARTIAL = "notices_partial"

    const val BADGE_STALE = "badge_stale"
    const val BADGE_A11Y = "badge_a11y"
    const val A11Y_NOTICES = "a11y_notices"
    const val A11Y_BACK = "a11y_back"

    const val RECORDINGS_TITLE = "recordings_title"
    const val RECORDINGS_EMPTY = "recordings_empty"
    const val RECORDINGS_EMPTY_DETAIL = "recordings_empty_detail"
    const val RECORDINGS_ERROR = "recordings_error"
    const val RECORDINGS_PARTIAL = "recordings_partial"
    const val A11Y_RECORDINGS = "a11y_recordings"

    const val NAV_HOME = "nav_home"
    const val NAV_LIST = "nav_list"
    const val NAV_SETTINGS = "nav_settings"

    // ── 재생기·로컬 녹음 ──
    const val LOCAL_PLAY = "local_play"
    const val LOCAL_PAUSE = "local_pause"
    const val LOCAL_POSITION = "local_position"
    const val LOCAL_ERROR = "local_error"
    const val LOCAL_REMOVE_ACTION = "local_remove_action"
    const val LOCAL_TITLE = "local_title"
    const val LOCAL_SUMMARY = "local_summary"
    const val LOCAL_NONE = "local_none"
    const val LOCAL_REMOVED = "local_removed"
    const val LOCAL_REMOVEONE = "local_removeOne"
    const val LOCAL_REMOVEALL = "local_removeAll"
    const val LOCAL_REMOVEALL_CONFIRM = "local_removeAll_confirm"

    /** 알림 지우기. */
    const val DISMISS_ACTION = "notice_dismiss_action"
    const val DISMISS_ALL_ACTION = "notice_dismissAll_action"
    const val DISMISS_ALL_CONFIRM = "notice_dismissAll_confirm"

    /** 서버 녹음 삭제. */
    const val SERVER_REMOVE_ACTION = "recordings_serverRemove_action"
    const val SERVER_REMOVE_CONFIRM = "recordings_serverRemove_confirm"
    const val SERVER_REMOVE_REMOVING = "recordings_serverRemove_removing"
    const val SERVER_REMOVE_DONE = "recordings_serverRemove_done"
    const val SERVER_REMOVE_FAILED = "recordings_serverRemove_failed"
    const val SERVER_REMOVE_OFFLINE = "recordings_serverRemove_offline"
    const val LOCAL_REMOVEONE_CONFIRM = "local_removeOne_confirm"

    // ── 화자 이름 바꾸기 ──
    const val RENAME_TITLE = "speaker_rename_title"
    const val RENAME_QUICK = "speaker_rename_quick"
    const val RENAME_DUPLICATE = "speaker_rename_duplicate"
    const val RENAME_SAVE = "speaker_rename_save"
    const val RENAME_CLEAR = "speaker_rename_clear"
    const val RENAME_FAILED = "speaker_rename_failed"

    // ── 전사 ──
    const val TRANSCRIPT_EMPTY = "transcript_empty"
    const val TRANSCRIPT_ERROR = "transcript_error"

    // ── 시간/길이 ──
    const val TIME_JUST_NOW = "time_justNow"
    const val TIME_MINUTES_AGO = "time_minutesAgo"
    const val TIME_YESTERDAY = "time_yesterday"
    const val TIME_MONTH_DAY = "time_monthDay"
    const val DURATION_SEC = "duration_sec"
    const val DURATION_MIN_SEC = "duration_minSec"
    const val DURATION_HOUR_MIN = "duration_hourMin"

    /** 준비 중 안내. */
    const val PREPARING_WAITING = "preparing_waiting"
    const val PREPARING_WAITING_DETAIL = "preparing_waiting_detail"
    const val PREPARING_WAITING_LONG = "preparing_waitingLong"
    const val PREPARING_WAITING_LONG_DETAIL = "preparing_waitingLong_detail"
    const val PREPARING_LONG_STAY = "preparing_longStay"
    const val PREPARING_LONG_STAY_DETAIL = "preparing_longStay_detail"
    const val PREPARING_REFRESH = "preparing_refresh"
    const val PREPARING_OPEN_NOTICES = "preparing_openNotices"
    const val PREPARING_INLINE_ERROR = "preparing_inlineError"

    /** 실패 사유 코드 없음·화자 표시. */
    const val FAILED_NO_CODE = "failed_noCode"
    const val SPEAKER_DEFAULT = "speaker_default"
    const val SPEAKER_UNKNOWN = "speaker_unknown"
    const val SPEAKER_COUNT = "speaker_count"

    /** 준비 중 화면 문구 키. */
    val PREPARING_KEYS: List<String> = listOf(
        PREPARING_WAITING, PREPARING_WAITING_DETAIL,
        PREPARING_WAITING_LONG, PREPARING_WAITING_LONG_DETAIL,
        PREPARING_LONG_STAY, PREPARING_LONG_STAY_DETAIL,
        PREPARING_REFRESH, PREPARING_OPEN_NOTICES, PREPARING_INLINE_ERROR,
    )

    val ALL_KEYS: List<String> = listOf(
        TITLE, REFRESH, BACK, CANCEL, SECTION_UNREAD, SECTION_READ,
        UNREAD_MARK, MARK_ALL, MARK_ALL_CONFIRM,
        MARK_ALL_IRREVERSIBLE, MARK_ALL_DONE, MARK_ALL_FAILED,
        READ_FAILED, READ_NOT_FOUND,
        EMPTY, EMPTY_DETAIL, ERROR, OFFLINE, OFFLINE_NONE, PARTIAL,
        BADGE_STALE, BADGE_A11Y, A11Y_NOTICES, A11Y_BACK,
        RECORDINGS_TITLE, RECORDINGS_EMPTY, RECORDINGS_EMPTY_DETAIL,
        RECORDINGS_ERROR, RECORDINGS_PARTIAL, A11Y_RECORDINGS,
        NAV_HOME, NAV_LIST, NAV_SETTINGS,
        LOCAL_PLAY, LOCAL_PAUSE, LOCAL_POSITION, LOCAL_ERROR, LOCAL_REMOVEONE,
        DISMISS_ACTION, DISMISS_ALL_ACTION, DISMISS_ALL_CONFIRM,
        SERVER_REMOVE_ACTION, SERVER_REMOVE_CONFIRM, SERVER_REMOVE_REMOVING,
        SERVER_REMOVE_DONE, SERVER_REMOVE_FAILED, SERVER_REMOVE_OFFLINE,
        LOCAL_REMOVEONE_CONFIRM, LOCAL_REMOVE_ACTION,
        LOCAL_TITLE, LOCAL_SUMMARY, LOCAL_NONE, LOCAL_REMOVEALL, LOCAL_REMOVEALL_CONFIRM,
        LOCAL_REMOVED,
        TIME_JUST_NOW, TIME_MINUTES_AGO, TIME_YESTERDAY, TIME_MONTH_DAY,
        SPEAKER_DEFAULT, SPEAKER_UNKNOWN, SPEAKER_COUNT,
        RENAME_TITLE, RENAME_QUICK, RENAME_DUPLICATE, RENAME_SAVE, RENAME_CLEAR, RENAME_FAILED,
        TRANSCRIPT_EMPTY, TRANSCRIPT_ERROR,
        DURATION_SEC, DURATION_MIN_SEC, DURATION_HOUR_MIN,
        FAILED_NO_CODE,
    ) + PREPARING_KEYS

    /** 배너 상태 → 문구 키. NONE은 키 없음(null). */
    fun bannerKey(banner: InboxBanner): String? = when (banner) {
        InboxBanner.NONE -> null
        InboxBanner.READ_FAILED -> READ_FAILED
        InboxBanner.NOT_FOUND -> READ_NOT_FOUND
        InboxBanner.MARK_ALL_FAILED -> MARK_ALL_FAILED
        InboxBanner.MARK_ALL_DONE -> MARK_ALL_DONE
        InboxBanner.BADGE_STALE -> BADGE_STALE
        InboxBanner.OFFLINE_STALE -> OFFLINE
    }

    /** failed 항목의 실패 사유 한 줄. */
    fun failureLine(errorCode: String?): UiCopy.FailureReason = UiCopy.failureReason(errorCode)
}
