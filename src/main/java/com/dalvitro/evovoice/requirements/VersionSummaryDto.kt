/*
 * Serializable version summary holding an item count rather than items; absent fields decode to
 * their defaults.
 */
package com.dalvitro.evovoice.requirements

import kotlinx.serialization.Serializable

@Serializable
internal data class VersionSummaryDto(
    val number: Int = 0,
    val confirmedBy: String? = null,
    val confirmedAt: String? = null,
    val itemCount: Int = 0
)
