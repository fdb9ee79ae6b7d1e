/*
 * Sends blocking HTTPS requests through an injectable connection factory and buffers each response
 * into an HttpResponse. Both public calls go through send, which refuses non-https URLs, sets
 * timeouts and headers, and writes a form body only for POST. Once a connection is opened, it is
 * disconnected in the finally block.
 */
package com.dalvitro.evovoice.auth

import com.dalvitro.evovoice.util.openHttpConnection
import java.io.IOException
import java.net.HttpURLConnection

/**
 * The real [HttpTransport] over the platform client. Every request URL
 * must be `https://`; any other scheme is refused before a connection is
 * opened.
 */
class HttpsUrlConnectionTransport(
    private val openConnection: (String) -> HttpURLConnection = { openHttpConnection(it) },
) : HttpTransport {
    @Throws(IOException::class)
    override fun get(url: String): HttpResponse = send(url, null)

    @Throws(IOException::class)
    override fun postForm(url: String, form: String): HttpResponse = send(url, form)

    @Throws(IOException::class)
    private fun send(url: String, form: String?): HttpResponse {
        if (!url.startsWith("https://")) throw IOException("https required")
        val connection = openConnection(url)
        try {
            // Redirects are not followed, so a 3xx status and its body come back unchanged.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.setRequestProperty("Accept", "application/json")
            if (form != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty(
                    "Content-Type",
                    "application/x-www-form-urlencoded; charset=utf-8",
                )
                // Kotlin's toByteArray encodes as UTF-8, which matches the declared charset.
                connection.outputStream.use { it.write(form.toByteArray()) }
            }
            val status = connection.responseCode
            // At status 400 and above the error stream is read, and it may be null, giving an
            // empty body.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val body = stream?.use {
                // Reads up to MAX_BODY, which is 1 shl 20 = 1,048,576 bytes; a null result is
                // reported as too large.
                readAtMost(it, MAX_BODY)?.toString(Charsets.UTF_8) ?: throw IOException("response too large")
            } ?: ""
            return HttpResponse(status, body)
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        const val TIMEOUT_MS = 15_000
        const val MAX_BODY = 1 shl 20
    }
}
