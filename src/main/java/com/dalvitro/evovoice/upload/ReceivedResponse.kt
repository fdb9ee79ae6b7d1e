package com.dalvitro.evovoice.upload

import kotlinx.serialization.Serializable

/** Response carrying the `received` list of indexes. */
@Serializable
internal data class ReceivedResponse(val received: List<Int> = emptyList())
