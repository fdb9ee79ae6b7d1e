/*
 * Serializable consent list with optional status fields, all defaulted when absent.
 */
package com.dalvitro.evovoice.consent

import kotlinx.serialization.Serializable

@Serializable
internal data class ConsentListDto(
    val consents: List<ConsentItemDto> = emptyList(),
    val status: String? = null,
    val statusAt: String? = null,
)
