/*
 * Turns notice timestamps, absolute date-times, segment start offsets and audio lengths into
 * display values, using Locale.ROOT so that the digits do not depend on the device locale. The
 * time and duration functions return sealed cases rather than text. Every function is stateless
 * and receives the zone and the current time as arguments.
 */
package com.dalvitro.evovoice.notice

import java.time.Instant
import java.time.ZoneId
import java.util.Locale

/**
 * 안내 딱지/스트립에서 쓰는 **순수 포맷터 모음**.
 */
object NoticeFormat {

    // ── 상대 시각 ───────────────────────────────────────────────────────

    /** 상대 시각. 시각 없음=미표시, 1분 미만=방금, 1시간 미만=분, 오늘=HH:mm, 어제=어제 HH:mm, 올해=M/D, 이전=Y.M.D. */
    fun time(noticeAtMillis: Long?, nowMillis: Long, zone: ZoneId): NoticeTime {
        if (noticeAtMillis == null) return NoticeTime.Hidden
        val at = Instant.ofEpochMilli(noticeAtMillis).atZone(zone)
        val now = Instant.ofEpochMilli(nowMillis).atZone(zone)
        val diffMs = nowMillis - noticeAtMillis
        // A future noticeAt gives a negative diffMs, so it also lands in JustNow. For example, a
        // diffMs of 150,000 becomes MinutesAgo(2).
        if (diffMs < 60_000L) return NoticeTime.JustNow
        if (diffMs < 3_600_000L) return NoticeTime.MinutesAgo((diffMs / 60_000L).toInt())
        val hhmm = "%02d:%02d".format(Locale.ROOT, at.hour, at.minute)
        val today = now.toLocalDate()
        val date = at.toLocalDate()
        // The calendar-day checks are reached only after an hour has passed, so 40 minutes across
        // midnight still shows as MinutesAgo.
        return when {
            date == today -> NoticeTime.Today(hhmm)
            date == today.minusDays(1) -> NoticeTime.Yesterday(hhmm)
            date.year == today.year -> NoticeTime.ThisYear(date.monthValue, date.dayOfMonth)
            else -> NoticeTime.Older("%d.%d.%d".format(Locale.ROOT, date.year, date.monthValue, date.dayOfMonth))
        }
    }

    // ── 절대 일시 ───────────────────────────────────────────────────────

    /** `YYYY.MM.DD HH:mm`. null 이면 null. */
    fun dateTime(millis: Long?, zone: ZoneId): String? {
        if (millis == null) return null
        val z = Instant.ofEpochMilli(millis).atZone(zone)
        return "%04d.%02d.%02d %02d:%02d".format(Locale.ROOT, z.year, z.monthValue, z.dayOfMonth, z.hour, z.minute)
    }

    // ── 결과 세그먼트 시작 시간 ─────────────────────────────────────────

    /** `mm:ss`(1시간↑ `h:mm:ss`). 소수 초는 내림, 음수는 0. */
    fun segmentTime(startSec: Double): String {
        // The fraction is truncated before splitting. For example, 3725.9 becomes 3725, which
        // formats as "1:02:05".
        val total = startSec.coerceAtLeast(0.0).toLong()
        val h = total / 3600
        val m = (total % 3600) / 60
        val s = total % 60
        return if (h > 0) "%d:%02d:%02d".format(Locale.ROOT, h, m, s) else "%02d:%02d".format(Locale.ROOT, m, s)
    }

    // ── 음성 길이("Duration") ───────────────────────────────────────────

    /** 1시간 이상=시·분, 1분 이상=분·초, 미만=초. */
    sealed interface Duration {
        data class HourMin(val h: Int, val m: Int) : Duration
        data class MinSec(val m: Int, val s: Int) : Duration
        data class Seconds(val s: Int) : Duration
    }

    fun duration(sec: Double): Duration {
        // Lower units are dropped by case. For example, 3600 gives HourMin(1, 0) and 59.9 gives
        // Seconds(59).
        val total = sec.coerceAtLeast(0.0).toLong()
        val h = (total / 3600).toInt()
        val m = ((total % 3600) / 60).toInt()
        val s = (total % 60).toInt()
        return when {
            h > 0 -> Duration.HourMin(h, m)
            m > 0 -> Duration.MinSec(m, s)
            else -> Duration.Seconds(s)
        }
    }
}
