/*
 * Registers and unregisters this device's push token with the backend through the VoiceCaller
 * port. register validates its inputs, encodes a RegisterDto as JSON and PUTs it, then maps the
 * reply to SENT, WITHDRAWN or FAILED. unregister sends a DELETE with no body through send, which
 * reduces every outcome to a Boolean.
 */
package com.dalvitro.evovoice.push

import com.dalvitro.evovoice.notice.NoticeApi
import com.dalvitro.evovoice.upload.UploadError
import com.dalvitro.evovoice.upload.VoiceCaller
import kotlinx.serialization.json.Json

/// push 裝置登記的 HTTP 呼叫。token 與 auth 都不在這裡 —— 一切都來自
/// [VoiceCaller]。
class PushDeviceApi(
    private val caller: VoiceCaller,
    private val appVersion: String
) {
    private val json = Json.Default

    /// 把裝置 token 登記 / 更新到後端。回傳 [RegisterResult.SENT] 只表示請求
    /// 成功，[RegisterResult.WITHDRAWN] 表示同意已撤回，其餘為 [RegisterResult.FAILED]。
    fun register(deviceId: String, fcmToken: String): RegisterResult {
        if (!NoticeApi.isSafeId(deviceId)) return RegisterResult.FAILED
        // The token must be non-blank and at most 1024 characters, so a 1025-character token
        // returns FAILED without sending a request.
        if (fcmToken.isBlank() || fcmToken.length > MAX_TOKEN) return RegisterResult.FAILED
        if (appVersion.length > MAX_VERSION) return RegisterResult.FAILED

        val body = json.encodeToString(
            RegisterDto.serializer(),
            RegisterDto(deviceId, fcmToken, PLATFORM, appVersion)
        )
        // Any Exception thrown by the caller becomes FAILED, and only an Ok reply maps to SENT.
        val reply = try {
            caller.call("PUT", "/api/voice/push/devices", "application/json",
                body.toByteArray(Charsets.UTF_8))
        } catch (_: Exception) {
            return RegisterResult.FAILED
        }
        if (reply is VoiceCaller.Reply.Ok) return RegisterResult.SENT
        // 同意已撤回時如實回報，不當成一般失敗。
        if (reply is VoiceCaller.Reply.Err && reply.error == UploadError.CONSENT_WITHDRAWN)
            return RegisterResult.WITHDRAWN
        return RegisterResult.FAILED
    }

    /// 從後端解註冊一支裝置。
    fun unregister(deviceId: String): Boolean {
        // The id is checked before it is placed in the URL path, so an unsafe id never reaches a
        // request.
        if (!NoticeApi.isSafeId(deviceId)) return false
        return send("DELETE", "/api/voice/push/devices/$deviceId", null, null)
    }

    private fun send(method: String, path: String, contentType: String?, body: ByteArray?): Boolean =
        try {
            // Any reply other than Ok, or any thrown Exception, yields false.
            caller.call(method, path, contentType, body) is VoiceCaller.Reply.Ok
        } catch (_: Exception) {
            false
        }

    enum class RegisterResult { SENT, WITHDRAWN, FAILED }

    override fun toString(): String = "PushDeviceApi"

    private companion object {
        const val MAX_TOKEN = 1024
        const val MAX_VERSION = 64

        /// 這個裝置登記的平台。
        const val PLATFORM = "android"
    }
}
