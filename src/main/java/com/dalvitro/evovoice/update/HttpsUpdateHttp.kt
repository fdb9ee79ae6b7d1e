/*
 * Fetches text, bytes or a file over HTTPS while capping how many bytes are read and following
 * only restricted redirects. Every public method goes through open, which follows at most three
 * redirects and only to https on the same host and port. It then streams the body through
 * copyLimited, which counts bytes and throws TooLargeException as soon as the total passes the
 * cap. The connection factory is injected, so tests can supply their own HttpURLConnection.
 */
package com.dalvitro.evovoice.update

import com.dalvitro.evovoice.util.openHttpConnection
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URI

class HttpsUpdateHttp(private val openConnection: (String) -> HttpURLConnection = ::openHttpConnection) : UpdateHttp {

    override fun getText(url: String, maxBytes: Int): String =
        open(url).use { it.inputStream.use { i -> i.readLimited(maxBytes.toLong()).toString(Charsets.UTF_8) } }

    override fun getBytes(url: String, maxBytes: Int): ByteArray =
        open(url).use { it.inputStream.use { i -> i.readLimited(maxBytes.toLong()) } }

    override fun download(url: String, dest: File, maxBytes: Long) {
        open(url).use { conn ->
            if (conn.contentLengthLong > maxBytes) throw TooLargeException()
            conn.inputStream.use { i ->
                dest.outputStream().use { o -> i.copyLimited(o, 32768, maxBytes) }
            }
        }
    }

    private fun InputStream.readLimited(max: Long): ByteArray =
        ByteArrayOutputStream().also { copyLimited(it, 8192, max) }.toByteArray()

    private fun InputStream.copyLimited(out: OutputStream, bufferSize: Int, max: Long) {
        val buf = ByteArray(bufferSize)
        var total = 0L
        while (true) {
            val n = read(buf)
            if (n < 0) return
            total += n
            // The check comes before the write, so output never exceeds max: with max 100 and two
            // reads of 64, total reaches 128 and throws before the second chunk is written.
            if (total > max) throw TooLargeException()
            out.write(buf, 0, n)
        }
    }

    private fun open(url: String): Connection {
        var current = url
        var hops = 0
        while (true) {
            val conn = connect(current)
            val code = conn.responseCode
            if (code in 200..299) return Connection(conn)
            // Location is read before disconnect; every non-2xx response is disconnected whether
            // it ends in a redirect or an error.
            val location = conn.getHeaderField("Location")
            conn.disconnect()
            when (code) {
                404, 410 -> throw NotFoundException()
                in REDIRECT_CODES -> {}
                else -> throw IOException("http status")
            }
            // With MAX_REDIRECTS 3, the fourth redirect response throws, so at most four requests
            // are made.
            if (++hops > MAX_REDIRECTS) throw IOException("too many redirects")
            current = sameHostHttps(current, location) ?: throw IOException("redirect refused")
        }
    }

    private fun connect(url: String): HttpURLConnection {
        // Applied on every hop, including the first URL.
        if (!url.startsWith("https://")) throw IOException("https only")
        return openConnection(url).apply {
            connectTimeout = 10_000
            readTimeout = 60_000
            // Redirects are handled in open so each Location can be vetted first.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "*/*")
        }
    }

    override fun toString(): String = "HttpsUpdateHttp"

    // Wraps a successful connection; closing it disconnects.
    private class Connection(private val c: HttpURLConnection) : AutoCloseable {
        val inputStream: InputStream get() = c.inputStream
        val contentLengthLong: Long get() = c.contentLengthLong
        override fun close() = c.disconnect()
    }

    companion object {
        private const val MAX_REDIRECTS = 3
        private val REDIRECT_CODES = setOf(301, 302, 303, 307, 308)

        internal fun sameHostHttps(from: String, location: String?): String? {
            if (location.isNullOrBlank()) return null
            return try {
                val base = URI(from)
                val target = base.resolve(location.trim())
                if (target.scheme != "https" || target.userInfo != null) return null
                if (!target.host.equals(base.host, ignoreCase = true)) return null
                if (target.port != base.port) return null
                target.toString()
            } catch (e: Exception) {
                null
            }
        }
    }
}
