/*
 * Carries the outcome of checking a discovery document: either the accepted discovery or the
 * rejection reason.
 */
package com.dalvitro.evovoice.auth

sealed interface DiscoveryResult {
    data class Accepted(val discovery: OidcDiscovery) : DiscoveryResult

    data class Rejected(val reason: DiscoveryRejection) : DiscoveryResult
}
