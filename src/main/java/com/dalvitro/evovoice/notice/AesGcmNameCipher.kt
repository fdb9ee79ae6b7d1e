/*
 * Seals and opens byte values with a key fetched anew on every call, binding each value to
 * caller-given associated data. Decryption returns null rather than throwing when the input is too
 * short, tampered with, or sealed under other data.
 */
package com.dalvitro.evovoice.notice

import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * AES/GCM with a 128-bit tag. Output is IV (12 bytes) + ciphertext + tag. The cipher picks the IV,
 * because Keystore keys refuse caller-supplied IVs.
 */
class AesGcmNameCipher(private val key: () -> SecretKey) : NameCipher {

    override fun encrypt(plain: ByteArray, aad: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key())
        cipher.updateAAD(aad)
        // The fresh IV the cipher chose goes in front, so decrypt can find it in the first 12
        // bytes.
        return cipher.iv + cipher.doFinal(plain)
    }

    override fun decrypt(sealed: ByteArray, aad: ByteArray): ByteArray? {
        // Anything under 28 bytes (12 IV plus 16 tag) cannot be a sealed value, so it fails before
        // any cipher work.
        if (sealed.size < IV_BYTES + TAG_BITS / 8) return null
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, sealed, 0, IV_BYTES))
            cipher.updateAAD(aad)
            cipher.doFinal(sealed, IV_BYTES, sealed.size - IV_BYTES)
        } catch (_: GeneralSecurityException) {
            // A tag mismatch, from a wrong key, wrong aad or changed bytes, raises a
            // GeneralSecurityException and lands here.
            null
        }
    }

    override fun toString(): String = "AesGcmNameCipher"

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        const val TAG_BITS = 128
    }
}
