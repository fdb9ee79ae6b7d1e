package com.dalvitro.evovoice.consent

import kotlinx.serialization.Serializable

/** One consent the server holds; only [version] is read. */
@Serializable
internal data class ConsentItemDto(
    val version: Int = 0,
    val acceptedAt: String? = null,
)
