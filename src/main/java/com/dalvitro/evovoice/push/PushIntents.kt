package com.dalvitro.evovoice.push

import android.content.Context
import android.content.Intent
import com.dalvitro.evovoice.MainActivity
import com.dalvitro.evovoice.notice.NoticeApi

/// push 通知所用的 Intent extras：建立、解析與清除。
internal object PushIntents {
    /// 標記 push 種類的 extra 鍵。
    const val EXTRA_KIND = "com.dalvitro.evovoice.push.KIND"
    /// 選填的錄音 id 的 extra 鍵。
    const val EXTRA_RECORDING_ID = "com.dalvitro.evovoice.push.RECORDING_ID"

    /// 為 [message] 開 app 的 explicit intent，帶上種類與選填的錄音 id。
    fun open(context: Context, message: PushMessage): Intent =
        Intent(context, MainActivity::class.java)
            // CLEAR_TOP 配 SINGLE_TOP：重用既有的 MainActivity，不另開新實例。
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(EXTRA_KIND, message.kind.wire)
            .also { intent ->
                message.recordingId?.let { intent.putExtra(EXTRA_RECORDING_ID, it) }
            }

    /// 從 intent 的 extras 取出 target。沒有 intent 或種類無法解析時回 `null`；
    /// 不安全的 id 會被丟棄。
    fun targetOf(intent: Intent?): PushTarget? {
        if (intent == null) return null
        // A missing or unknown kind drops the whole target, even if a recording id is present.
        val kind = PushKind.fromWire(intent.getStringExtra(EXTRA_KIND)) ?: return null
        val recordingId = intent.getStringExtra(EXTRA_RECORDING_ID)
            ?.takeIf { NoticeApi.isSafeId(it) }
        return PushMessage(kind, recordingId).target()
    }

    /// 移除 push extras，讓同一則 push 只處理一次。
    fun consume(intent: Intent) {
        // Both extras are removed so that the same intent is not routed to a target twice.
        intent.removeExtra(EXTRA_KIND)
        intent.removeExtra(EXTRA_RECORDING_ID)
    }
}
