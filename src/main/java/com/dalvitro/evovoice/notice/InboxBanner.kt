package com.dalvitro.evovoice.notice

/** The one-line banner above the inbox list; NoticeCopy.bannerKey gives its copy key. */
enum class InboxBanner { NONE, READ_FAILED, NOT_FOUND, MARK_ALL_FAILED, MARK_ALL_DONE, BADGE_STALE, OFFLINE_STALE }
