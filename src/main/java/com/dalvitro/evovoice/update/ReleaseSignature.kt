package com.dalvitro.evovoice.update

import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/** Verifies a detached ECDSA signature over the exact bytes of the sums.
 *  Accepts a signature made by ANY one of the given keys. A bad or absent
 *  signature means "don't trust the sums" — never a crash. */
object ReleaseSignature {

    const val MAX_SIGNATURE_BYTES = 2048

    fun verify(sums: ByteArray, signatureB64: String, publicKeysB64: List<String>): Boolean {
        val sig = try {
            // Trimming lets a signature with surrounding whitespace or a trailing newline still
            // decode.
            Base64.getDecoder().decode(signatureB64.trim())
        } catch (_: IllegalArgumentException) {
            return false
        }
        // Blank input decodes to no bytes; reject it before trying any key.
        if (sig.isEmpty()) return false
        // any stops at the first key that verifies, so one valid key suffices; a malformed key
        // just counts as a non-match.
        return publicKeysB64.any { publicKeyB64 ->
            try {
                val key: PublicKey = KeyFactory.getInstance("EC")
                    .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyB64)))
                val s = Signature.getInstance("SHA256withECDSA")
                s.initVerify(key)
                s.update(sums)
                s.verify(sig)
            } catch (_: Exception) {
                false
            }
        }
    }

    /** Hex SHA-256 of a public key's SPKI DER (base64-encoded). */
    fun fingerprint(publicKeyB64: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(Base64.getDecoder().decode(publicKeyB64))
            .joinToString("") { "%02x".format(it) }
}
