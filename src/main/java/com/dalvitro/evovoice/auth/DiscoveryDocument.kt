package com.dalvitro.evovoice.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The slice of an OpenID Connect discovery document this client acts on.
 * Every field has a default, so a document missing any of them still
 * deserialises.
 */
@Serializable
internal data class DiscoveryDocument(
    val issuer: String = "",
    @SerialName("authorization_endpoint") val authorizationEndpoint: String = "",
    @SerialName("token_endpoint") val tokenEndpoint: String = "",
    @SerialName("end_session_endpoint") val endSessionEndpoint: String? = null,
    @SerialName("revocation_endpoint") val revocationEndpoint: String? = null,
    @SerialName("code_challenge_methods_supported") val codeChallengeMethods: List<String> = emptyList(),
)
