package com.dalvitro.evovoice.auth

/**
 * Stores the OIDC tokens (access + refresh), the access-token expiry and the
 * `id_token` in an injected [KeyValueStore]. Sessions are isolated by the
 * authentication profile selected for each login.
 */
class TokenStore(private val store: KeyValueStore) {

    /** The stored tokens and their real authentication profile. */
    private class Snapshot(val tokens: OidcTokens, val profile: AuthProfile)

    /**
     * This lock only orders calls on this instance; another TokenStore over the same store, as
     * built in migrateFromPlaintext, does not share it.
     */
    private val lock = Any()

    /**
     * In-memory view of the store. [null] means "not loaded yet"; every
     * mutation below clears it so the next read goes back to the store.
     */
    private var cache: Snapshot? = null

    private fun snapshot(): Snapshot? = synchronized(lock) {
        // A null result is not cached, so while no session exists every call rereads the store and
        // retries the legacy migration.
        cache ?: (readActive()?.also { dropLegacyIfPresent() } ?: run { migrateLegacy(); readActive() })
            .also { cache = it }
    }

    /** Removes leftover legacy keys once a profile session is active. */
    private fun dropLegacyIfPresent() {
        try {
            // Any single leftover legacy key triggers removal of the whole legacy set.
            if (LEGACY_KEYS.any { store.get(it) != null }) store.remove(LEGACY_KEYS)
        } catch (ignored: Exception) {
            // Best effort: the active session does not depend on this cleanup.
        }
    }

    /** Technical value for logs, without token material. */
    override fun toString(): String = "TokenStore(present=${hasToken()})"

    /** Returns the stored tokens, or null when none have been saved yet. */
    fun load(): OidcTokens? = snapshot()?.tokens

    /**
     * Overwrites everything for one authentication profile and removes the
     * tokens of every other profile and the legacy keys.
     */
    fun save(tokens: OidcTokens, profile: AuthProfile) {
        val keys = keysOf(profile)
        val refresh = tokens.refreshToken
        val expiry = tokens.expiresAtEpochSeconds
        val idToken = IdTokenHint.accept(tokens.idToken)
        synchronized(lock) {
            // Cleared before writing, so if update throws, the next read reloads from the store
            // instead of serving stale tokens.
            cache = null
            val removed = setOf(keys.refresh, keys.expiresAt, keys.idToken) +
                otherProfileKeys(profile) + LEGACY_KEYS

            // Every `null` value is a deletion: a login without a refresh token,
            // expiry or id_token must not keep the previous one. All keys are
            // written in a single update call.
            store.update(
                removed,
                buildMap {
                    put(keys.access, tokens.accessToken)
                    // A blank refresh token is still written here, but readActive reads it back as
                    // null.
                    if (refresh != null) put(keys.refresh, refresh)
                    expiry?.let { put(keys.expiresAt, it.toString()) }
                    idToken?.let { put(keys.idToken, it) }
                },
            )
        }
    }

    /** Forgets the saved tokens. */
    fun clear() {
        synchronized(lock) {
            cache = null
            store.remove(ALL_PROFILE_KEYS + LEGACY_KEYS)
        }
    }

    /** Real session profile. */
    fun profile(): AuthProfile? = snapshot()?.profile

    /** Whether a token set is stored, usable or not. NOT proof of a live session. */
    fun hasToken(): Boolean = snapshot() != null

    /**
     * True only when a session exists and has no expiry, or an expiry strictly
     * ahead of [nowEpochSeconds].
     */
    fun hasUsableToken(nowEpochSeconds: Long = System.currentTimeMillis() / 1000): Boolean {
        val tokens = snapshot()?.tokens ?: return false
        val expiresAt = tokens.expiresAtEpochSeconds
        // Example: with expiresAt 1000, now 999 gives true and now 1000 gives false.
        return expiresAt == null || expiresAt > nowEpochSeconds
    }

    /** True if a refresh token is stored (enables automatic renewal). */
    fun hasRefreshToken(): Boolean = snapshot()?.tokens?.refreshToken != null

    private class Keys(prefix: String) {
        val access = "${prefix}access_token"
        val refresh = "${prefix}refresh_token"
        val expiresAt = "${prefix}expires_at"
        val idToken = "${prefix}id_token"
        val all = setOf(access, refresh, expiresAt, idToken)
    }

    private fun migrateLegacy() {
        try {
            // A blank legacy access token counts as absent, so the remaining legacy keys are
            // dropped rather than migrated.
            val legacyAccess = store.get(LEGACY_ACCESS)?.takeIf { it.isNotBlank() }
            if (legacyAccess == null) {
                if (listOf(LEGACY_REFRESH, LEGACY_EXPIRES_AT, LEGACY_ID_TOKEN, LEGACY_PROFILE)
                        .any { store.get(it) != null }
                ) {
                    store.remove(LEGACY_KEYS)
                }
                return
            }
            val profile = store.get(LEGACY_PROFILE)?.let { name -> AuthProfile.values().firstOrNull { it.name == name } }
            // An unknown profile name drops the legacy set. An occupied profile slot also drops
            // it, so existing profile tokens win.
            if (profile == null || store.get(keysOf(profile).access) != null) {
                store.remove(LEGACY_KEYS)
                return
            }
            val keys = keysOf(profile)
            // The map is built, reading the legacy values, before update removes those same keys.
            // Other profiles' keys are cleared so readActive then finds exactly one profile.
            store.update(
                LEGACY_KEYS + otherProfileKeys(profile),
                buildMap {
                    put(keys.access, legacyAccess)
                    store.get(LEGACY_REFRESH)?.takeIf { it.isNotBlank() }?.let { put(keys.refresh, it) }
                    store.get(LEGACY_EXPIRES_AT)?.toLongOrNull()?.let { put(keys.expiresAt, it.toString()) }
                    IdTokenHint.accept(store.get(LEGACY_ID_TOKEN))?.let { put(keys.idToken, it) }
                },
            )
        } catch (ignored: Exception) {
            // Migration failed: drop the legacy keys instead.
            try {
                store.remove(LEGACY_KEYS)
            } catch (cleanup: Exception) {
                // Nothing more can be done here.
            }
        }
    }

    private fun readActive(): Snapshot? {
        val present = AuthProfile.values().mapNotNull { profile ->
            store.get(keysOf(profile).access)?.takeIf { it.isNotBlank() }?.let { profile to it }
        }
        if (present.isEmpty()) {
            return null
        }
        // After this wipe, snapshot runs migrateLegacy on an empty legacy set and rereads, so the
        // caller sees no session.
        if (present.size > 1) {
            // Tokens for more than one profile are corrupt. Discard the entire
            // set, active and inactive.
            store.remove(ALL_PROFILE_KEYS + LEGACY_KEYS)
            return null
        }
        val (profile, access) = present.single()
        val keys = keysOf(profile)
        // Blank refresh tokens and unparsable expiries become null, and hasUsableToken treats a
        // null expiry as never expiring.
        return Snapshot(
            OidcTokens(
                accessToken = access,
                refreshToken = store.get(keys.refresh)?.takeIf { it.isNotBlank() },
                expiresAtEpochSeconds = store.get(keys.expiresAt)?.toLongOrNull(),
                idToken = IdTokenHint.accept(store.get(keys.idToken)),
            ),
            profile,
        )
    }

    companion object {
        private const val LEGACY_ACCESS = "oidc.access_token"
        private const val LEGACY_REFRESH = "oidc.refresh_token"
        private const val LEGACY_EXPIRES_AT = "oidc.expires_at"
        private const val LEGACY_ID_TOKEN = "oidc.id_token"
        private const val LEGACY_PROFILE = "oidc.profile"
        private val LEGACY_KEYS = setOf(
            LEGACY_ACCESS,
            LEGACY_REFRESH,
            LEGACY_EXPIRES_AT,
            LEGACY_ID_TOKEN,
            LEGACY_PROFILE,
        )
        private val ORGANIZATION_KEYS = Keys("oidc.org.")
        private val PERSONAL_KEYS = Keys("oidc.personal.")
        private val ALL_PROFILE_KEYS = ORGANIZATION_KEYS.all + PERSONAL_KEYS.all

        /**
         * This when is exhaustive. A new profile also needs its keys in ALL_PROFILE_KEYS, or clear
         * and migrateFromPlaintext leave them behind.
         */
        private fun keysOf(profile: AuthProfile): Keys = when (profile) {
            AuthProfile.ORGANIZATION -> ORGANIZATION_KEYS
            AuthProfile.PERSONAL -> PERSONAL_KEYS
        }

        private fun otherProfileKeys(profile: AuthProfile): Set<String> = AuthProfile.values()
            .filterNot { it == profile }
            .flatMap { keysOf(it).all }
            .toSet()

        /**
         * One-shot copy of the OIDC tokens from a plaintext [legacy] store into
         * [target]. Tokens already present in [target] are never overwritten.
         * Failures are swallowed, and the keys are removed from [legacy] in every
         * case.
         */
        fun migrateFromPlaintext(legacy: KeyValueStore, target: KeyValueStore) {
            // Both layouts are copied, so a legacy store already in profile layout is carried over
            // as well.
            val keys = LEGACY_KEYS + ALL_PROFILE_KEYS
            try {
                val plain = keys.mapNotNull { key -> legacy.get(key)?.let { key to it } }.toMap()
                if (plain.isNotEmpty()) {
                    // Existing tokens in the target always win.
                    if (target.get(LEGACY_ACCESS) == null && !TokenStore(target).hasToken()) {
                        target.put(plain)
                        // Reading back moves copied legacy keys into the profile layout.
                        TokenStore(target).hasToken()
                    }
                }
            } catch (ignored: Exception) {
                // The legacy keys are still removed below.
            } finally {
                try {
                    legacy.remove(keys)
                } catch (ignored: Exception) {
                    // Best effort.
                }
            }
        }
    }
}
