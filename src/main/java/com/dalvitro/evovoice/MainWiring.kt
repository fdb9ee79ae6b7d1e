/*
 * Holds process-wide slots that produce the app's production collaborators: auth targets, HTTP
 * clients, Keystore keys, recorder, push, network signals and the update feature. @Volatile makes
 * a slot replaced on one thread visible to others. Lambdas such as the transport ones build a new
 * object on each call, so objects built before a swap keep the old implementation.
 */
package com.dalvitro.evovoice

import android.app.Activity
import android.content.Context

import com.dalvitro.evovoice.auth.AuthTargets
import com.dalvitro.evovoice.auth.HttpTransport
import com.dalvitro.evovoice.auth.HttpsUrlConnectionTransport
import com.dalvitro.evovoice.auth.builtInAuthTargets
import com.dalvitro.evovoice.connection.AndroidNetworkSignals
import com.dalvitro.evovoice.connection.NetworkSignals
import com.dalvitro.evovoice.device.AudioRecorder
import com.dalvitro.evovoice.notice.KeystoreKey
import com.dalvitro.evovoice.push.PushRuntime
import com.dalvitro.evovoice.update.UpdateFeature
import com.dalvitro.evovoice.update.createUpdateFeature
import com.dalvitro.evovoice.upload.HttpsVoiceHttp
import com.dalvitro.evovoice.upload.VoiceHttp

import javax.crypto.SecretKey

/**
 * 生產接線 seam。各槽位預設為真實實作，可以替身 override。
 */
object MainWiring {
    /**
     * Unlike the other slots, this one holds a value rather than a factory, so readers share the
     * current instance.
     */
    @Volatile var targets: AuthTargets = builtInAuthTargets
    @Volatile var oidcTransport: () -> HttpTransport = { HttpsUrlConnectionTransport() }
    @Volatile var voiceHttp: () -> VoiceHttp = { HttpsVoiceHttp() }
    // Auth token 使用獨立的 Keystore alias；名稱使用 KeystoreKey 的預設 alias。
    @Volatile var tokenKey: () -> SecretKey =
        { KeystoreKey.secretKey("evo_voice_auth_tokens_v1") }
    @Volatile var nameKey: () -> SecretKey =
        { KeystoreKey.secretKey() }
    /**
     * These factories take the caller's Context or Activity and build each object from it.
     */
    @Volatile var recorder: (Context) -> AudioRecorder = { AudioRecorder(it) }
    @Volatile var push: (Context) -> PushRuntime = { PushRuntime.create(it) }
    @Volatile var network: (Context) -> NetworkSignals = { AndroidNetworkSignals(it) }
    @Volatile var updateFeature: (Activity) -> UpdateFeature = { createUpdateFeature(it) }
}
