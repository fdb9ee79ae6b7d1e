package com.dalvitro.evovoice.auth

/**
 * Orchestre la connexion de bout en bout : choisit l'IdP (par [AuthProfile]),
 * amorce PKCE, ouvre l'autorisation, valide le retour et stocke les jetons
 * dans [TokenStore].
 *
 * Le client OIDC est injecté ([clientFor]), ce qui rend le flux testable sans Android.
 */
class LoginController(
    private val targets: AuthTargets,
    private val tokens: TokenStore,
    private val clientFor: (OidcConfig) -> OidcClient,
    private val pending: PendingAuthStore = PendingAuthStore(),
    private val newPkce: () -> Pkce = { Pkce.generate() },
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    /** Marqueur structure de la déconnexion pending — pas sous forme de chaîne unique. */
    private class PendingLogout(
        val profile: AuthProfile,
        val refreshToken: String?,
        val idToken: String?,
    ) {
        // Affichage : n'expose ni le profil ni les jetons.
        override fun toString(): String =
            "PendingLogout(redacted)"
    }

    private var pendingLogout: PendingLogout? = null
    private val discoveryCache = HashMap<String, CachedDiscovery>()
    private val callbacks = AuthCallbackHandler(pending, ::exchange)
    private val refreshLock = Any()
    private val pendingLock = Any()

    /**
     * Discovery de l'émetteur, mise en cache [DISCOVERY_TTL_MS] ms ; seules les
     * réponses acceptées sont mises en cache. Null si l'IdP est injoignable.
     */
    private fun discover(client: OidcClient, issuer: String): DiscoveryResult? {
        synchronized(discoveryCache) {
            discoveryCache[issuer]?.takeIf {
                val age = nowMillis() - it.atMillis
                // A negative age means the clock moved backwards, so the entry counts as stale.
                // Entries stay valid for under 600000 ms (10 min).
                age in 0 until DISCOVERY_TTL_MS
            }?.let { return DiscoveryResult.Accepted(it.discovery) }
            // Drop a stale entry first so that a failed or rejected rediscovery cannot leave it to
            // be served later.
            discoveryCache.remove(issuer)
        }
        // The network call runs outside the lock, so other issuers are not blocked. Two concurrent
        // misses may both fetch, and the last write wins.
        return client.discover()?.also { result ->
            if (result is DiscoveryResult.Accepted) {
                synchronized(discoveryCache) {
                    discoveryCache[issuer] = CachedDiscovery(result.discovery, nowMillis())
                }
            }
        }
    }

    /**
     * Étape 1 — amorçage. Résout l'IdP pour le profil, prépare PKCE + transaction,
     * renvoie l'URL d'autorisation à ouvrir.
     */
    fun begin(profile: AuthProfile): BeginResult {
        val target = targets.targetFor(profile) ?: return BeginResult.Failed(BeginFailure.INVALID_CONFIGURATION)
        val config = configFor(target)
        val discovered = discover(clientFor(config), config.issuer)
            ?: return BeginResult.Failed(BeginFailure.UNAVAILABLE)
        val discovery = when (discovered) {
            is DiscoveryResult.Accepted -> discovered.discovery
            is DiscoveryResult.Rejected -> return BeginResult.Failed(
                when (discovered.reason) {
                    DiscoveryRejection.ISSUER_MISMATCH -> BeginFailure.ISSUER_MISMATCH
                    DiscoveryRejection.PKCE_S256_UNSUPPORTED -> BeginFailure.PKCE_UNSUPPORTED
                    // These reasons are collapsed because the caller handles them all as an
                    // unusable discovery document.
                    DiscoveryRejection.BAD_DOCUMENT,
                    DiscoveryRejection.INSECURE_ENDPOINT,
                    -> BeginFailure.BAD_DISCOVERY
                },
            )
        }

        val pkce = newPkce()
        val url = OidcRequests.authorizeUrl(discovery, config, pkce)
        // The pending transaction is recorded only once the URL exists, so an earlier failure
        // leaves no pending login.
        pending.begin(PendingLogin(profile, pkce, discovery))
        return BeginResult.Ready(url)
    }

    /**
     * Étape 2 — retour (deep link). Valide le retour quelle que soit l'issue, et en
     * cas de succès persiste les jetons sous le profil renvoyé.
     */
    fun complete(rawUri: String?): CallbackResult {
        val result = callbacks.handle(rawUri)
        if (result is CallbackResult.Success) {
            // A new login drops any logout snapshot from the previous session, so a later
            // logoutUrl cannot revoke its tokens.
            synchronized(pendingLock) { pendingLogout = null }
            tokens.save(result.tokens, result.profile)
        }
        return result
    }

    /** Échange interne du code avec le bon client OIDC et le verificateur PKCE sauvegardé. */
    private fun exchange(login: PendingLogin, code: String): TokenResult {
        // A profile with no target cannot be exchanged, so it is reported as a token rejection.
        val target = targets.targetFor(login.profile) ?: return TokenResult.Failure(TokenFailure.REJECTED)
        val client = clientFor(configFor(target))
        return client.exchangeCode(login.discovery, code, login.pkce.verifier)
    }

    fun refresh(): Boolean {
        val current = tokens.load()
        // Read before taking the lock. If the refresh token has changed by the time the lock is
        // held, a concurrent caller already rotated it, so this call must not spend the new token.
        // A null observation never short-circuits.
        val observedRefreshToken = current?.refreshToken
        return synchronized(refreshLock) {
            val fresh = tokens.load() ?: return@synchronized false
            val refreshToken = fresh.refreshToken ?: return@synchronized false
            // Un autre appel a déjà renouvelé les jetons pendant l'attente du verrou.
            if (observedRefreshToken != null && refreshToken != observedRefreshToken) return@synchronized true
            val profile = tokens.profile() ?: return@synchronized false
            val target = targets.targetFor(profile) ?: return@synchronized false
            val client = clientFor(configFor(target))
            val discovery = discover(client, target.issuer) as? DiscoveryResult.Accepted ?: return@synchronized false
            val refreshed = client.refresh(discovery.discovery, refreshToken)
            when (refreshed) {
                is TokenResult.Success -> {
                    // A refresh response without an id token keeps the previous one, so that
                    // logoutUrl can still send an id_token_hint; one without a refresh token (the
                    // provider does not rotate it) keeps the one just spent.
                    tokens.save(
                        OidcTokens(
                            refreshed.tokens.accessToken,
                            refreshed.tokens.refreshToken ?: refreshToken,
                            refreshed.tokens.expiresAtEpochSeconds,
                            refreshed.tokens.idToken ?: fresh.idToken,
                        ),
                        profile,
                    )
                    true
                }
                is TokenResult.Failure -> {
                    // SERVER also covers transport failures, so tokens are kept for a retry. Any
                    // other failure ends the session.
                    if (refreshed.reason != TokenFailure.SERVER) tokens.clear()
                    false
                }
            }
        }
    }

    /**
     * Déconnexion locale immédiate ; les jetons sont mémorisés pour [logoutUrl],
     * appelé ensuite. Renvoie le profil qui était connecté.
     */
    fun signOut(): AuthProfile? {
        val profile = tokens.profile()
        val storedTokens = tokens.load()
        val snapshot = if (profile != null && storedTokens != null) {
            PendingLogout(profile, storedTokens.refreshToken, storedTokens.idToken)
        } else {
            null
        }
        // The snapshot must be taken before clear(), or the tokens needed by logoutUrl would be
        // gone. A null snapshot replaces any older one.
        synchronized(pendingLock) { pendingLogout = snapshot }
        tokens.clear()
        return profile
    }

    /**
     * Révoque le refresh token mémorisé par [signOut] (s'il concerne ce profil) et
     * renvoie l'URL de déconnexion de l'IdP, ou null si l'IdP est injoignable.
     */
    fun logoutUrl(profile: AuthProfile): String? {
        // The snapshot is consumed at most once, even when it belongs to another profile and is
        // discarded.
        val snapshot = synchronized(pendingLock) { pendingLogout.also { pendingLogout = null } }
            .let { if (it?.profile == profile) it else null }
        val target = targets.targetFor(profile) ?: return null
        val client = clientFor(configFor(target))
        val discovery = (discover(client, target.issuer) as? DiscoveryResult.Accepted)?.discovery ?: return null
        // A revocation error does not prevent returning the logout URL, and a missing revocation
        // endpoint just yields false.
        snapshot?.refreshToken?.let {
            try {
                client.revokeRefreshToken(discovery, it)
            } catch (_: Exception) {
            }
        }
        return client.logoutUrl(discovery, snapshot?.idToken)
    }

    /** Une session utilisable existe-t-elle ? */
    fun isSignedIn(): Boolean = tokens.hasUsableToken()

    /** Jamais les jetons ni l'identité dans une trace, quel que soit l'état. */
    override fun toString(): String = "LoginController(signedIn=${isSignedIn()})"

    private class CachedDiscovery(val discovery: OidcDiscovery, val atMillis: Long)

    private fun configFor(target: AuthTarget): OidcConfig =
        OidcConfig(
            issuer = target.issuer,
            clientId = CLIENT_ID,
            redirectUri = REDIRECT_URI,
        )

    private companion object {
        /** Client public Evo Voice : pas de secret fourni sur le mobile. */
        const val CLIENT_ID = RedirectSpec.CLIENT_ID
        const val REDIRECT_URI = RedirectSpec.LOGIN_URI
        /**
         * 10 * 60 * 1000 = 600000 ms.
         */
        const val DISCOVERY_TTL_MS = 10 * 60 * 1000L
    }
}
