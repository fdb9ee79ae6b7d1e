/*
 * Serializable permit record; every field has a default, so kotlinx.serialization can decode input
 * that leaves any of them out.
 */
package com.dalvitro.evovoice.requirements

import kotlinx.serialization.Serializable

@Serializable
internal data class PermitDto(
    val requestId: String = "",
    val requirementSetId: String? = null,
    val version: Int = 0,
    val status: String? = null,
    val resultUrl: String? = null,
    val resultNote: String? = null,
    val error: String? = null,
)
