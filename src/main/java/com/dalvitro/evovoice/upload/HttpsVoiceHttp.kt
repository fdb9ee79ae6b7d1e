package com.dalvitro.evovoice.upload

import com.dalvitro.evovoice.auth.HttpResponse
import com.dalvitro.evovoice.auth.readAtMost
import com.dalvitro.evovoice.util.openHttpConnection
import java.io.IOException
import java.net.HttpURLConnection
import kotlin.text.Charsets

/**
 * Production [VoiceHttp]: an `https://`-only, bearer-authenticated stack over
 * [HttpURLConnection].
 *  - redirects are not followed, so a redirect surfaces as its 3xx status;
 *  - the response is read under the [MAX_BODY] cap;
 *  - responses are never cached and timeouts are bounded;
 *  - GET carries no Content-Type / body.
 */
class HttpsVoiceHttp(
    private val openConnection: (String) -> HttpURLConnection = DEFAULT_OPENER,
) : VoiceHttp {

    override fun send(request: VoiceRequest): HttpResponse {
        // Checked before any connection opens, so a non-https URL never reaches the network.
        if (!request.url.startsWith("https://")) throw IOException("https required")
        val conn = openConnection(request.url)
        return try {
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.requestMethod = request.method
            conn.setRequestProperty("Authorization", "Bearer ${request.bearer}")
            conn.setRequestProperty("Accept", request.accept ?: "application/json")
            val body = request.body
            // Non-GET requests enable output and send their Content-Type, if any.
            if (request.method != "GET") {
                conn.doOutput = true
                request.contentType?.let { conn.setRequestProperty("Content-Type", it) }
                // Fixed-length, not chunked; 0 for a bodyless request.
                conn.setFixedLengthStreamingMode(body?.size ?: 0)
                if (body != null) conn.outputStream.use { it.write(body) }
            }
            val code = conn.responseCode
            // Statuses of 400 and above carry their body on errorStream, which may be null and
            // then yields empty text.
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val text = stream?.use {
                // A null from readAtMost means the body passed MAX_BODY; the whole response is
                // then rejected.
                val bytes = readAtMost(it, MAX_BODY) ?: throw ResponseTooLargeException()
                String(bytes, Charsets.UTF_8)
            } ?: ""
            HttpResponse(code, text)
        } finally {
            // Runs on success and on every exception, so no connection is left open.
            conn.disconnect()
        }
    }

    companion object {
        const val CONNECT_TIMEOUT_MS = 15_000

        /** The response body ceiling. */
        const val MAX_BODY = 1024 * 1024

        const val READ_TIMEOUT_MS = 60_000

        val DEFAULT_OPENER: (String) -> HttpURLConnection = { url ->
            openHttpConnection(url)
        }
    }
}
