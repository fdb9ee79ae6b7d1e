/*
 * Serializable wire shape of one requirement set, holding its recordings, items and versions; each
 * field has a default, so keys absent from the input decode as empty values.
 */
package com.dalvitro.evovoice.requirements

import kotlinx.serialization.Serializable

@Serializable
internal data class SetDto(
    val id: String = "",
    val name: String = "",
    val recordings: List<LinkDto> = emptyList(),
    val items: List<ItemDto> = emptyList(),
    val versions: List<VersionSummaryDto> = emptyList(),
) {
    override fun toString(): String = "SetDto(id=$id, name=$name, recordings=$recordings, items=$items, versions=$versions)"
}
