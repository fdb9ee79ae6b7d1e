package com.dalvitro.evovoice

/**
 * 狀態通知框顯示的通知種類。
 */
enum class Notice { NONE, BEGIN_FAILED, CALLBACK_FAILED, CANCELLED, UNAVAILABLE, CONFIG, BROWSER_UNAVAILABLE }
