/*
 * Holds a kotlinx-serializable status record; every property has a default, so decoding still
 * succeeds when any key is absent.
 */
package com.dalvitro.evovoice.live

import kotlinx.serialization.Serializable

@Serializable
internal data class StatusDto(
    val status:          String = "",
    val received:        List<Int> = emptyList(),
    val segmentCount:    Int? = null,
    val missingSegments: List<Int> = emptyList(),
    val summaryStatus:   String? = null,
    val expiresAt:       String? = null,
)
