/*
 * Stand-in transport (not part of the app) for the voice API under Robolectric: Android's
 * HttpURLConnection sends PATCH, the JVM's refuses it. StubPatchHttp sends a PATCH (an item's
 * patch) through java.net.http with the headers the app's HttpsVoiceHttp sets, and every other
 * request through HttpsVoiceHttp itself. For MainWiring.voiceHttp and the tests' VoiceCaller.
 */
package com.dalvitro.evovoice.stubs

import com.dalvitro.evovoice.auth.HttpResponse
import com.dalvitro.evovoice.upload.HttpsVoiceHttp
import com.dalvitro.evovoice.upload.VoiceHttp
import com.dalvitro.evovoice.upload.VoiceRequest
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse.BodyHandlers

object StubPatchHttp : VoiceHttp {
    override fun send(request: VoiceRequest): HttpResponse {
        if (request.method != "PATCH") return HttpsVoiceHttp().send(request)
        val req = HttpRequest.newBuilder(URI(request.url)).method("PATCH", HttpRequest.BodyPublishers.ofByteArray(request.body!!))
            .header("Authorization", "Bearer ${request.bearer}").header("Accept", request.accept ?: "application/json")
            .header("Content-Type", request.contentType!!).build()
        return HttpClient.newHttpClient().send(req, BodyHandlers.ofString()).let { HttpResponse(it.statusCode(), it.body()) }
    }
}
