/*
 * Provides one AES-256 Keystore key per alias, restricted to GCM with no padding. The key is
 * created the first time the alias is asked for and returned from the Keystore after that.
 */
package com.dalvitro.evovoice.notice

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/** AES-256 GCM keys kept in the Android Keystore, created on first use. */
object KeystoreKey {
    const val DEFAULT_ALIAS = "evo_voice_names_v1"
    private const val PROVIDER = "AndroidKeyStore"

    /**
     * Serialized so two first calls in this process cannot both find no key and each generate one
     * under the same alias.
     */
    @Synchronized
    fun secretKey(alias: String = DEFAULT_ALIAS): SecretKey {
        // The Android Keystore must be loaded with a null parameter before it can be queried.
        val store = KeyStore.getInstance(PROVIDER).apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, PROVIDER)
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        // The key is stored under the alias as it is generated, so the next lookup finds it.
        return generator.generateKey()
    }
}
