/*
 * Receives FCM callbacks and forwards message data and new tokens to PushEntry with the
 * application context. Any Exception is swallowed so that one failing handler leaves the service
 * running.
 */
package com.dalvitro.evovoice.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/// FCM 入口 —— 只做轉發。收到訊息與換到 token 時都交給 [PushEntry]。
/// 所有判斷都不在這裡 —— 這個類別只是平台接縫。
class EvoMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        try {
            PushEntry.onMessage(applicationContext, message.data)
        } catch (_: Exception) {
            // 一則處理不了的訊息不該撐倒服務。
        }
    }

    override fun onNewToken(token: String) {
        try {
            // PushEntry's Boolean outcome is ignored, so a failed registration leaves no trace
            // here.
            PushEntry.onNewToken(applicationContext, token)
        } catch (_: Exception) {
            // 登記失敗時不做事。
        }
    }
}
