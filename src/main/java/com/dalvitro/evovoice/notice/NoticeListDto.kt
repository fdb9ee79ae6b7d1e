package com.dalvitro.evovoice.notice

import kotlinx.serialization.Serializable

/** The notices list; a reply without `items` decodes as empty. */
@Serializable
internal data class NoticeListDto(val items: List<NoticeDto> = emptyList())
