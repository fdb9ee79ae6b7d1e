/*
 * Bundles the profile, PKCE secrets and discovery; toString redacts all of them.
 */
package com.dalvitro.evovoice.auth

class PendingLogin(
    val profile: AuthProfile,
    val pkce: Pkce,
    val discovery: OidcDiscovery
) {
    override fun toString(): String = "PendingLogin(redacted)"
}
