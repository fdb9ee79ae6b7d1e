package com.dalvitro.evovoice.push

import com.dalvitro.evovoice.upload.VoiceCaller
import com.dalvitro.evovoice.upload.VoiceHttp

/**
 * Orchestrates device-token (de)registration. Every operation is a no-op when push
 * is disabled; network work is handed to [execute].
 */
class PushRegistrar(
    private val runtime: PushRuntime,
    private val prefs: PushPrefs,
    // Deferred so the client is resolved per call.
    private val http: () -> VoiceHttp,
    private val appVersion: String,
    private val execute: (Runnable) -> Unit,
) {

    val enabled: Boolean get() = runtime.enabled

    /** Fetches the current FCM token and registers it. */
    fun registerCurrent(callerProvider: () -> VoiceCaller?) {
        // Checked before the token fetch, so a disabled runtime starts no work.
        if (!runtime.enabled) return
        // callerProvider is read inside the executed task, so it reflects the session at send time
        // and not at fetch time.
        runtime.fetchToken { token ->
            execute(Runnable { register(callerProvider(), token) })
        }
    }

    /**
     * Sends (PUT) the token when push is enabled, a session caller exists and consent
     * was not withdrawn. A WITHDRAWN result sets the withdrawn flag.
     * Returns true only when the registration was sent.
     */
    fun register(caller: VoiceCaller?, fcmToken: String): Boolean {
        // A null caller means there is no session. A withdrawn flag blocks registration until
        // consentAgreed clears it.
        if (!runtime.enabled || caller == null || prefs.consentWithdrawn()) return false
        return when (PushDeviceApi(caller, appVersion).register(prefs.deviceId(), fcmToken)) {
            PushDeviceApi.RegisterResult.SENT -> true
            // The server reported a withdrawal, so it is persisted and later register calls return
            // false without sending.
            PushDeviceApi.RegisterResult.WITHDRAWN -> {
                prefs.setConsentWithdrawn(true)
                false
            }
            PushDeviceApi.RegisterResult.FAILED -> false
        }
    }

    /**
     * Sets the consent-withdrawn flag, then unregisters the device on [execute];
     * re-register only once consent is granted again.
     */
    fun unregisterCurrent(callerProvider: () -> VoiceCaller?) {
        if (!runtime.enabled) return
        // The flag is set before the unregister task runs, so register calls after this point are
        // refused at once.
        prefs.setConsentWithdrawn(true)
        execute(Runnable { unregister(callerProvider()) })
    }

    /**
     * Unregisters the device token with the given access token after sign-out,
     * using a caller built for this call only.
     */
    fun unregisterAfterSignOut(baseUrl: String, accessToken: String) {
        if (!runtime.enabled) return
        // Clears the withdrawn flag, so a later signed-in session can register again.
        prefs.setConsentWithdrawn(false)
        // The caller is built from the passed token alone, and refresh always returns false.
        val caller = VoiceCaller(
            http = http(),
            baseUrl = baseUrl,
            tokenProvider = { accessToken },
            reauth = { false },
        )
        execute(Runnable { unregister(caller) })
    }

    /** Re-consent opens the window for a fresh registration. */
    fun consentAgreed() = prefs.setConsentWithdrawn(false)

    private fun unregister(caller: VoiceCaller?): Boolean {
        if (caller == null) return false
        // Uses the persisted deviceId that registration sent, and creates one if none is stored.
        return PushDeviceApi(caller, appVersion).unregister(prefs.deviceId())
    }

    override fun toString(): String = "PushRegistrar" // disabled/deviceId echo 금지
}
