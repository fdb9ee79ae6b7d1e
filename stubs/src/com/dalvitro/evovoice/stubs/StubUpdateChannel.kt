/*
 * Stand-in (not part of the app, not the real release channel) for the update channel at
 * UpdateConfig's own address, https://nexus.example/repository/evo-bin-dev/evo-voice/dev/latest:
 * VERSION, sha256sums.txt, sha256sums.txt.sig and evo-voice.apk. The APK bytes are made from the
 * version; the sums are signed with a key this stand-in makes for itself ([publicKeyB64]), never the
 * release key, so the app as shipped rejects them (SIGNATURE_INVALID); only a test hands the app this key.
 * Settings: [version] (newer than the app's 513), [signed] (false: no .sig, 404), [tamper] (the APK
 * served differs from the hash listed).
 */
package com.dalvitro.evovoice.stubs

import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64

object StubUpdateChannel {
    @Volatile var version = "0.0.1-dev.514"
    @Volatile var signed = true
    @Volatile var tamper = false

    private const val BASE = "/repository/evo-bin-dev/evo-voice/dev/latest/"
    private val keys by lazy { KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair() }
    val publicKeyB64: String get() = Base64.getEncoder().encodeToString(keys.public.encoded)

    fun apk(): ByteArray = ("stand-in apk " + version).toByteArray().let { seed -> ByteArray(4096) { seed[it % seed.size] } }

    private fun sums(): ByteArray {
        val hex = MessageDigest.getInstance("SHA-256").digest(apk()).joinToString("") { "%02x".format(it) }
        return "$hex  evo-voice.apk\n".toByteArray()
    }

    private var registered = false

    @Synchronized
    fun register() {
        if (!registered) StubServer.register(StubRoute { route(it) })
        registered = true
    }

    private fun route(r: StubRequest): StubResponse? {
        if (r.host != "nexus.example" || r.method != "GET" || !r.path.startsWith(BASE)) return null
        return when (r.path.removePrefix(BASE)) {
            "VERSION" -> StubResponse.text(200, version + "\n")
            "sha256sums.txt" -> StubResponse(200, sums(), "text/plain")
            "sha256sums.txt.sig" -> if (!signed) StubResponse.text(404, "") else {
                val s = Signature.getInstance("SHA256withECDSA").apply { initSign(keys.private); update(sums()) }
                StubResponse.text(200, Base64.getEncoder().encodeToString(s.sign()))
            }
            "evo-voice.apk" -> StubResponse(200, apk().also { if (tamper) it[0] = (it[0] + 1).toByte() }, "application/vnd.android.package-archive")
            else -> null
        }
    }
}
