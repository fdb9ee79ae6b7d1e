package com.dalvitro.evovoice.auth

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * The verifier is 32 random bytes, base64url without padding, so every character is URL-safe
 * and needs no escaping before it reaches a query parameter.
 */
class Pkce private constructor(
    val verifier: String,
    /** CSRF state. */
    val state: String
) {
    val challenge: String
        get() = challengeOf(verifier)

    override fun toString(): String = "Pkce(redacted)"

    companion object {
        fun generate(random: SecureRandom = SecureRandom()): Pkce =
            Pkce(randomToken(random), randomToken(random))

        /** RFC 7636: `BASE64URL(SHA256(ASCII(verifier)))`, unpadded. */
        fun challengeOf(verifier: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(verifier.toByteArray(Charsets.US_ASCII))
            return encoder.encodeToString(digest)
        }

        /** 43–128 characters, each an ASCII letter or digit or one of the allowed symbols. */
        fun isValidVerifier(verifier: String): Boolean =
            verifier.length in 43..128 && verifier.all { c -> c.isLetterOrDigit() && c.code < 128 || c in "-._~" }

        const val METHOD = "S256"

        internal fun of(verifier: String, state: String): Pkce = Pkce(verifier, state)

        private const val RANDOM_BYTES = 32
        private val encoder = Base64.getUrlEncoder().withoutPadding()

        private fun randomToken(random: SecureRandom): String {
            val bytes = ByteArray(RANDOM_BYTES)
            random.nextBytes(bytes)
            return encoder.encodeToString(bytes)
        }
    }
}
