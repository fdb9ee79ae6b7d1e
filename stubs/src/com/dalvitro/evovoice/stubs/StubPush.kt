/*
 * Stand-ins (not the real services) for push: Firebase Cloud Messaging and Play services cannot be
 * had here. StubPushRuntime hands the app a token through its push seam (MainWiring.push); StubPush
 * keeps the voice API stand-in's device registrations (PUT/DELETE /api/voice/push/devices, as
 * push/PushDeviceApi calls them) and queues a data message for each registered device of an
 * account when one of its recordings finishes (StubRecordings.finished). Whoever plays the phone
 * takes the queued messages ([handOut]) and delivers them to EvoMessagingService.onMessageReceived.
 */
package com.dalvitro.evovoice.stubs

import com.dalvitro.evovoice.push.PushRuntime
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object StubPushRuntime : PushRuntime {
    /** The token this phone's (stand-in) Play services hand out. */
    @Volatile var token = "stub-fcm-token-1"
    override val enabled: Boolean get() = true
    override fun fetchToken(onToken: (String) -> Unit) = onToken(token)
}

object StubPush {
    class Device(val account: String, val deviceId: String, val token: String, val appVersion: String)

    /** Registered devices by device id. */
    val devices = ConcurrentHashMap<String, Device>()
    /** When set, registration answers 403 consent_withdrawn. */
    @Volatile var consentWithdrawn = false
    private val queued = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()
    private val field = { name: String, text: String -> Regex("\"$name\"\\s*:\\s*\"([^\"]*)\"").find(text)?.groupValues?.get(1) }

    private var registered = false

    @Synchronized
    fun register() {
        if (registered) return
        registered = true
        StubRecordings.finished += { rec ->
            val type = if (rec.status == "done") "recording.transcribed" else "recording.transcribe_failed"
            devices.values.filter { it.account == rec.account }.forEach { queued += it.token to mapOf("type" to type, "recordingId" to rec.id) }
        }
        StubServer.register(StubRoute { req ->
            if (!req.path.startsWith("/api/voice/push/devices")) return@StubRoute null
            val account = StubAuth.account(req) ?: return@StubRoute StubResponse.json(401, """{"error":"unauthorized"}""")
            when {
                req.method == "PUT" && req.path == "/api/voice/push/devices" -> {
                    if (consentWithdrawn) return@StubRoute StubResponse.json(403, """{"error":"consent_withdrawn"}""")
                    val id = field("deviceId", req.text); val token = field("fcmToken", req.text)
                    if (id == null || token == null || field("platform", req.text) != "android") {
                        return@StubRoute StubResponse.json(400, """{"error":"invalid"}""")
                    }
                    devices[id] = Device(account, id, token, field("appVersion", req.text).orEmpty())
                    StubResponse.json(200, "{}")
                }
                req.method == "DELETE" -> {
                    val id = req.path.removePrefix("/api/voice/push/devices/")
                    if (devices[id]?.account == account && devices.remove(id) != null) StubResponse.json(204, "")
                    else StubResponse.json(404, """{"error":"not_found"}""")
                }
                else -> StubResponse.json(405, """{"error":"method"}""")
            }
        })
    }

    /** Takes the messages queued for [token], oldest first. */
    fun handOut(token: String): List<Map<String, String>> {
        val mine = queued.filter { it.first == token }
        queued.removeAll(mine.toSet())
        return mine.map { it.second }
    }
}
