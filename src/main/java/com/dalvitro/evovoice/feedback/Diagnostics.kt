package com.dalvitro.evovoice.feedback

/** 자동 첨부될 진단 정보. */
data class Diagnostics(
    val appVersion: String,  // 앱 버전
    val os: String,
)
