/*
 * Sealed cases for a notice's time: just now, minutes ago, clock strings for today or yesterday,
 * month and day, free text, or hidden.
 */
package com.dalvitro.evovoice.notice

sealed interface NoticeTime {
    data object JustNow : NoticeTime
    data class MinutesAgo(val minutes: Int) : NoticeTime
    data class Today(val hhmm: String) : NoticeTime
    data class Yesterday(val hhmm: String) : NoticeTime
    data class ThisYear(val month: Int, val day: Int) : NoticeTime
    data class Older(val text: String) : NoticeTime
    data object Hidden : NoticeTime
}
