package com.dalvitro.evovoice.notice

/** Seals and opens small values (speaker names, tokens); [aad] binds a value to its context. */
interface NameCipher {
    fun encrypt(plain: ByteArray, aad: ByteArray = ByteArray(0)): ByteArray

    /** Null when [sealed] does not open under this key and [aad]. */
    fun decrypt(sealed: ByteArray, aad: ByteArray = ByteArray(0)): ByteArray?
}
