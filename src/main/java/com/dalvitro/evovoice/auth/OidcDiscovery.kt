package com.dalvitro.evovoice.auth

data class OidcDiscovery(
    val issuer: String,
    val authorizationEndpoint: String,
    val tokenEndpoint: String,
    val endSessionEndpoint: String?,
    /** `revocation_endpoint`. Dropped by the parser unless it is https. */
    val revocationEndpoint: String? = null
)
