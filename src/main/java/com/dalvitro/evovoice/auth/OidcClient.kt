package com.dalvitro.evovoice.auth

import java.io.IOException

/**
 * Client OIDC haut niveau : assemble discovery -> autorisation -> jetons sur
 * l'abstraction [HttpTransport]. Sans Android, testable. Ne persiste rien.
 */
class OidcClient(
    private val config: OidcConfig,
    private val transport: HttpTransport,
    private val now: () -> Long = { System.currentTimeMillis() / 1_000 },
) {
    /**
     * Récupère et analyse la discovery. Échec transport ou statut autre que 200 => null
     * (connexion hors ligne / IdP injoignable, traité comme un échec d'amorçage).
     */
    fun discover(): DiscoveryResult? =
        try {
            val response = transport.get(OidcDiscoveryParser.url(config.issuer))
            // Only exactly 200 is parsed, so redirects and other 2xx statuses give null.
            if (response.status == HTTP_OK) {
                OidcDiscoveryParser.parse(response.body, config.issuer)
            } else {
                null
            }
        } catch (_: IOException) {
            null
        }

    /** Échange du code (avec le verificateur PKCE) contre des jetons. */
    fun exchangeCode(discovery: OidcDiscovery, code: String, verifier: String): TokenResult =
        post(
            discovery.tokenEndpoint,
            listOf(
                "grant_type" to "authorization_code",
                "client_id" to config.clientId,
                "code" to code,
                "redirect_uri" to config.redirectUri,
                "code_verifier" to verifier,
            ),
        )

    /** Renouvellement d'access token (rotation du refresh si le serveur le renvoie). */
    fun refresh(discovery: OidcDiscovery, refreshToken: String): TokenResult =
        post(
            discovery.tokenEndpoint,
            listOf(
                "grant_type" to "refresh_token",
                "client_id" to config.clientId,
                "refresh_token" to refreshToken,
            ),
        )

    /**
     * URL de déconnexion IdP. Essaie les variantes (redirection + indice, puis indice
     * seul, puis sans indice) et garde la première que l'IdP ne rejette pas par un 400 ;
     * la dernière sert de repli. Null si aucune URL de déconnexion n'est constructible.
     */
    fun logoutUrl(discovery: OidcDiscovery, idTokenHint: String? = null): String? {
        val variants = mutableListOf<String>()
        // When the hint is refused, only the redirect variant and the bare variant remain.
        val hint = IdTokenHint.accept(idTokenHint)

        // Un échec transport ne compte pas comme un rejet.
        fun statusOf(candidate: String) =
            try {
                transport.get(candidate).status
            } catch (_: IOException) {
                0
            }

        // If the hinted URL cannot be built, none is tried. The checkNotNull calls below rely on
        // the other variants being buildable whenever this one is.
        val hinted = OidcRequests.logoutUrl(discovery, config, POST_LOGOUT_REDIRECT, hint) ?: return null
        variants += hinted
        if (hint != null) {
            variants += checkNotNull(OidcRequests.logoutUrl(discovery, config, null, hint))
        }
        variants += checkNotNull(OidcRequests.logoutUrl(discovery, config, null, null))
        // Duplicates are removed so that identical variants are not probed twice and the fallback
        // stays last.
        val candidates = variants.distinct()

        // The last candidate is never probed and is returned as the fallback. Only an exact 400
        // counts as a rejection, so a transport failure (0) or any other status accepts the
        // candidate. With a hint there are three candidates, and at most two are probed.
        return candidates.dropLast(1).firstOrNull { statusOf(it) != 400 }
            ?: candidates.last()
    }

    /** Révocation RFC 7009 du refresh token délégué ; sans endpoint de révocation, renvoie false. */
    fun revokeRefreshToken(discovery: OidcDiscovery, refreshToken: String): Boolean {
        val endpoint = discovery.revocationEndpoint ?: return false
        return try {
            val status = transport.postForm(
                endpoint,
                OidcRequests.form(
                    listOf(
                        "token" to refreshToken,
                        "token_type_hint" to "refresh_token",
                        "client_id" to config.clientId,
                    ),
                ),
            ).status
            // Any 2xx status counts as revoked.
            status in 200..299
        } catch (_: IOException) {
            false
        }
    }

    private fun post(endpoint: String, params: List<Pair<String, String>>): TokenResult =
        try {
            val response = transport.postForm(endpoint, OidcRequests.form(params))
            // now() is in epoch seconds, which the parser uses to compute expiry.
            TokenResponseParser.parse(response.body, response.status, now())
        } catch (_: IOException) {
            // Échec transport : traité comme une erreur serveur.
            TokenResult.Failure(TokenFailure.SERVER)
        }

    private companion object {
        const val HTTP_OK = 200
        const val POST_LOGOUT_REDIRECT = RedirectSpec.LOGOUT_URI
    }
}
