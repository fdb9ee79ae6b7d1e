package com.dalvitro.evovoice.update

/** The release-signing public keys compiled into the app (trust anchors),
 *  as base64 SPKI DER, with their SHA-256 fingerprints. */
object ReleaseKeys {
    val PUBLIC_KEYS_B64: List<String> = listOf(
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE9rNlbSeYsNnLV84krJYs+kdrZkJe3kS817YB2DYC0F3naFLjTgO9k/7OIa1jPX2WNjdsWuDN52l7vAPU4z2nRQ==",
    )
    /**
     * Index-aligned with PUBLIC_KEYS_B64; each entry should equal ReleaseSignature.fingerprint of
     * that key.
     */
    val PUBLIC_KEY_FINGERPRINTS: List<String> = listOf(
        "4a925d53b9f633f87c9e4a9f6898168857014e8decdcef7059fbf7460a629cc7",
    )
}
