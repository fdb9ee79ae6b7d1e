package com.dalvitro.evovoice.auth

/** Why a discovery document was rejected. */
enum class DiscoveryRejection {
    /**
     * Each Rejected result carries exactly one of these reasons.
     */
    BAD_DOCUMENT,
    ISSUER_MISMATCH,
    PKCE_S256_UNSUPPORTED,
    INSECURE_ENDPOINT,
}
