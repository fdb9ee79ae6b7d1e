package com.dalvitro.evovoice.push

import com.google.firebase.messaging.FirebaseMessaging

/// 真實執行階段：FCM。外界只透過 [PushRuntime] 使用它。
internal object FirebasePushRuntime : PushRuntime {
    /// 永遠為 true。
    override val enabled: Boolean get() = true

    /// 從 FCM 取目前的 token。任何狀況都不拋例外 —— 取不到或 token 為空白
    /// 時就不呼叫 [onToken]。
    override fun fetchToken(onToken: (String) -> Unit) {
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                val token = if (task.isSuccessful) task.result else null
                // A failed task, a null result and a blank token all skip onToken, so callers only
                // ever receive a non-blank token.
                if (token != null && token.isNotBlank()) onToken(token)
            }
        } catch (_: Exception) {
            // 吞掉例外：取 token 失敗不該撐倒 app。
        } catch (_: LinkageError) {
            // Firebase 類別無法載入時同樣略過。
        }
    }
}
