/*
 * Serializable action item in which any absent key takes its default.
 */
package com.dalvitro.evovoice.live

import kotlinx.serialization.Serializable

/**
 * An absent text decodes as an empty string, and an absent owner or due decodes as null.
 */
@Serializable
internal data class ActionItemDto(
    val text: String = "",
    val owner: String? = null,
    val due: String? = null,
)
