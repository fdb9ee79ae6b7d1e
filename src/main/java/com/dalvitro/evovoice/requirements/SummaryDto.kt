/*
 * Wire shape of one entry in the sets list of SummariesDto.
 */
package com.dalvitro.evovoice.requirements

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode as empty or zero.
 */
@Serializable
internal data class SummaryDto(
    val id: String = "",
    val name: String = "",
    val recordingCount: Int = 0,
    val itemCount: Int = 0,
)
