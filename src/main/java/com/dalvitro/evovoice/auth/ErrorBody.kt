package com.dalvitro.evovoice.auth

import kotlinx.serialization.Serializable

/** Error response body; only `error` is decoded. */
@Serializable internal data class ErrorBody(val error: String? = null)
