package com.dalvitro.evovoice.auth

/**
 * Configuration OIDC publique d'un client. Le [clientId] identifie une
 * application publique : **aucun secret de client** n'est embarqué dans
 * l'app (PKCE à la place).
 */
data class OidcConfig(
    val issuer: String,
    val clientId: String,
    val redirectUri: String,
    val scopes: List<String> = listOf("openid", "profile", "email"),
)
