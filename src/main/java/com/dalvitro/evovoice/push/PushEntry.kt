package com.dalvitro.evovoice.push

import android.content.Context
import com.dalvitro.evovoice.MainWiring
import com.dalvitro.evovoice.auth.EncryptedKeyValueStore
import com.dalvitro.evovoice.auth.SharedPreferencesStore
import com.dalvitro.evovoice.auth.TokenStore
import com.dalvitro.evovoice.notice.AesGcmNameCipher
import com.dalvitro.evovoice.upload.VoiceCaller

/// FCM service 的 Android 平台入口；所需元件都從 [MainWiring] 組出來。
object PushEntry {
    /// push 狀態的 SharedPreferences 檔名，與 auth token 的檔案分開。
    const val PREFS_FILE = "evo_voice_push"

    /// 處理一則 FCM 訊息。無法解析或未登入時不顯示並回 false，否則交給
    /// [PushNotifier.show]。
    fun onMessage(
        context: Context,
        data: Map<String, String?>,
        signedIn: (Context) -> Boolean = { isSignedIn(it) }
    ): Boolean {
        // 無法辨識的訊息解析不出 [PushMessage] —— 什麼都不做。
        val msg = PushMessage.parse(data) ?: return false
        // 未登入就不顯示。
        if (!signedIn(context)) return false
        return PushNotifier.show(context, msg)
    }

    /// 把新換來的 token 交給 [PushRegistrar] 登記。
    fun onNewToken(
        context: Context,
        fcmToken: String,
        registrar: PushRegistrar = registrarFor(context),
        caller: (Context) -> VoiceCaller? = { callerWithoutRefresh(it) }
    ): Boolean = registrar.register(caller(context), fcmToken)

    /// 以 SharedPreferences 上的 [PushPrefs]、[MainWiring] 的 push 執行階段與 HTTP
    /// 端口，以及固定的 app 版本組出 [PushRegistrar]。
    fun registrarFor(context: Context): PushRegistrar = PushRegistrar(
        MainWiring.push(context),
        PushPrefs(SharedPreferencesStore(context, PREFS_FILE)),
        { MainWiring.voiceHttp() },
        "0.0.1-dev.513",
        { it.run() }  // 直接在目前執行緒執行
    )

    /**
     * A new store is built on every call; nothing is cached between messages.
     */
    private fun tokenStore(context: Context): TokenStore =
        TokenStore(
            EncryptedKeyValueStore(
                SharedPreferencesStore(context, "evo_voice_auth_enc"),
                AesGcmNameCipher { MainWiring.tokenKey() }
            )
        )

    /// token store 有 token 即視為已登入；出錯時視為未登入。
    private fun isSignedIn(context: Context): Boolean = try {
        // Only the presence of a token is checked, not whether it is usable; callerWithoutRefresh
        // applies the stricter check.
        tokenStore(context).hasToken()
    } catch (_: Exception) {
        false
    }

    /// 給 [PushRegistrar] 用的 [VoiceCaller]，不會刷新 token（refresher 永遠回
    /// false）。沒有 profile 對應的 target、沒有可用 token 或出錯時回 null。
    private fun callerWithoutRefresh(context: Context): VoiceCaller? = try {
        val store = tokenStore(context)
        val profile = store.profile()
        // No profile, or a profile with no matching target, leaves base null.
        val base = profile?.let { MainWiring.targets.targetFor(it)?.apiBaseUrl }
        // Both a base URL and a usable token are required; if either is missing, the result is
        // null.
        if (base != null && store.hasUsableToken())
            // The refresher always returns false, so an expired token is never refreshed from the
            // push path.
            VoiceCaller(MainWiring.voiceHttp(), base,
                { store.load()?.accessToken }, { false })
        else null
    } catch (_: Exception) {
        null
    }
}
