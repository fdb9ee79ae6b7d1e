/*
 * The read state of one inbox notice, changed by opening or marking.
 */
package com.dalvitro.evovoice.notice

enum class NoticeState { UNREAD, READ }
