/*
 * Holds the token endpoint's JSON fields, which TokenResponseParser decodes while ignoring unknown
 * keys.
 */
package com.dalvitro.evovoice.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing access_token decodes as empty, which the parser reports as BAD_RESPONSE.
 */
@Serializable
internal data class TokenResponse(
    @SerialName("access_token") val accessToken: String = "",
    @SerialName("refresh_token") val refreshToken: String? = null,
    @SerialName("expires_in") val expiresIn: Long? = null,
    @SerialName("id_token") val idToken: String? = null,
)
