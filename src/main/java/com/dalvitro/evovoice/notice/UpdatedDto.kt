/*
 * Serializable reply carrying an updated count, defaulting to zero.
 */
package com.dalvitro.evovoice.notice

import kotlinx.serialization.Serializable

@Serializable
internal data class UpdatedDto(val updated: Int = 0)
