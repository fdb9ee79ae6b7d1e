/*
 * Validates a fetched discovery JSON body against the requested issuer, and returns either an
 * OidcDiscovery or a typed rejection. The checks run in order and the first failure wins:
 * decoding, issuer match, required endpoints, S256 support, then https.
 */
package com.dalvitro.evovoice.auth

import kotlinx.serialization.json.Json

object OidcDiscoveryParser {

    private val json = Json { ignoreUnknownKeys = true }

    /** Conventional discovery location for [issuer]. */
    fun url(issuer: String): String = "${issuer.trimEnd('/')}/.well-known/openid-configuration"

    fun parse(body: String, expectedIssuer: String): DiscoveryResult {
        val doc = try {
            json.decodeFromString<DiscoveryDocument>(body)
        } catch (e: Exception) {
            return DiscoveryResult.Rejected(DiscoveryRejection.BAD_DOCUMENT)
        }
        // The document's issuer must match the requested one.
        if (doc.issuer.trimEnd('/') != expectedIssuer.trimEnd('/')) {
            return DiscoveryResult.Rejected(DiscoveryRejection.ISSUER_MISMATCH)
        }
        if (doc.authorizationEndpoint.isBlank() || doc.tokenEndpoint.isBlank()) {
            return DiscoveryResult.Rejected(DiscoveryRejection.BAD_DOCUMENT)
        }

        // A provider that does not list S256 is refused, because authorizeUrl always sends that
        // method.
        if (Pkce.METHOD !in doc.codeChallengeMethods) {
            return DiscoveryResult.Rejected(DiscoveryRejection.PKCE_S256_UNSUPPORTED)
        }

        // A blank end-session value counts as absent, so logoutUrl later returns null.
        val endSession = doc.endSessionEndpoint?.takeIf { it.isNotBlank() }
        val allHttps = listOfNotNull(doc.authorizationEndpoint, doc.tokenEndpoint, endSession).all {
            // Only the part before any query string reaches isHttps.
            AuthTarget.isHttps(it.substringBefore('?'))
        }
        if (!allHttps) return DiscoveryResult.Rejected(DiscoveryRejection.INSECURE_ENDPOINT)

        // An insecure or blank revocation endpoint is dropped instead of rejecting the document.
        val revocation = doc.revocationEndpoint
            ?.takeIf { it.isNotBlank() && AuthTarget.isHttps(it.substringBefore('?')) }
        return DiscoveryResult.Accepted(
            OidcDiscovery(
                issuer = doc.issuer,
                authorizationEndpoint = doc.authorizationEndpoint,
                tokenEndpoint = doc.tokenEndpoint,
                endSessionEndpoint = endSession,
                revocationEndpoint = revocation
            )
        )
    }
}
