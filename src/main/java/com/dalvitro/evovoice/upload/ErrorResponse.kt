package com.dalvitro.evovoice.upload

import kotlinx.serialization.Serializable

/** Body of an error response; both fields are optional. */
@Serializable
internal data class ErrorResponse(val error: String? = null, val reason: String? = null)
