package com.dalvitro.evovoice.feedback

/** 피드백 서버 설정. */
object FeedbackConfig {
    /** 피드백 서버 기본 주소. */
    val baseUrl: String? get() = resolve("https://api.example")
    /** https 로 시작하는 주소만 허용 — 비-https/빈 값 → null. */
    fun resolve(raw: String): String? {
        val norm = raw.trim()
        return if (norm.startsWith("https://")) norm else null
    }
}
