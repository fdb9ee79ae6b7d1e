/*
 * Serializable version with its items; defaults let absent fields decode instead of failing.
 */
package com.dalvitro.evovoice.requirements

import kotlinx.serialization.Serializable

@Serializable
internal data class VersionDto(
    val number: Int = 0,
    val confirmedBy: String? = null,
    val confirmedAt: String? = null,
    val items: List<ItemDto> = emptyList()
)
