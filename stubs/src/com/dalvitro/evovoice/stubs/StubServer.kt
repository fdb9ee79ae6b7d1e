/*
 * Stand-in host (not part of the app): one HTTPS server on this machine, 127.0.0.1:443 (-Dstub.address picks another loopback address), that
 * serves the stand-ins of the servers the app talks to under the code's own host names
 * (api.example, auth.example, nexus.example). The JVM maps those names to 127.0.0.1 through
 * -Djdk.net.hosts.file and trusts the server's self-signed certificate through
 * -Djavax.net.ssl.trustStore; the build makes both (pom.xml, generate-test-resources). While the
 * phone host has it stopped (the phone offline), connections to it are refused.
 */
package com.dalvitro.evovoice.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** One request as a stand-in sees it. */
class StubRequest(
    val method: String,
    val host: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: ByteArray,
) {
    val text: String get() = String(body, Charsets.UTF_8)
    fun header(name: String): String? = headers[name.lowercase()]
    /** The bearer token of the Authorization header, or null. */
    val bearer: String? get() = header("authorization")?.removePrefix("Bearer ")?.takeIf { it.isNotBlank() }
    /** The fields of an application/x-www-form-urlencoded body. */
    fun form(): Map<String, String> = parseQuery(text)
}

/** One answer: status, content type, body and extra headers. */
class StubResponse(
    val status: Int,
    val body: ByteArray = ByteArray(0),
    val contentType: String = "application/json",
    val headers: Map<String, String> = emptyMap(),
) {
    companion object {
        fun json(status: Int, text: String) = StubResponse(status, text.toByteArray())
        fun text(status: Int, text: String) = StubResponse(status, text.toByteArray(), "text/plain")
        fun redirect(location: String) = StubResponse(302, headers = mapOf("Location" to location))
    }
}

/** A stand-in's routes: answers the requests it owns, null for the rest. */
fun interface StubRoute {
    fun handle(request: StubRequest): StubResponse?
}

fun parseQuery(raw: String?): Map<String, String> =
    raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val k = it.substringBefore('=')
        val v = it.substringAfter('=', "")
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }

object StubServer {
    private val routes = mutableListOf<StubRoute>()
    private var server: HttpsServer? = null

    /** Adds a stand-in's routes; the first route that answers wins. */
    @Synchronized
    fun register(route: StubRoute) {
        routes += route
    }

    /** Starts the server; while it runs, later calls do nothing. */
    @Synchronized
    fun start(port: Int = 443) {
        if (server != null) return
        val https = HttpsServer.create(InetSocketAddress(System.getProperty("stub.address") ?: "127.0.0.1", port), 0)
        https.httpsConfigurator = HttpsConfigurator(sslContext())
        https.createContext("/") { exchange -> serve(exchange) }
        https.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        https.start()
        server = https
    }

    /** Stops the server: connections are refused until [start] (the phone without network). */
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun sslContext(): SSLContext {
        val file = File(System.getProperty("stub.keystore") ?: System.getProperty("javax.net.ssl.trustStore"))
        val password = (System.getProperty("javax.net.ssl.trustStorePassword") ?: "changeit").toCharArray()
        val store = KeyStore.getInstance("PKCS12")
        FileInputStream(file).use { store.load(it, password) }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keys.init(store, password)
        return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
    }

    private fun serve(exchange: HttpExchange) {
        val response = try {
            val request = StubRequest(
                method = exchange.requestMethod,
                host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':'),
                path = exchange.requestURI.rawPath,
                query = parseQuery(exchange.requestURI.rawQuery),
                headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() },
                body = exchange.requestBody.readBytes(),
            )
            val current = synchronized(this) { routes.toList() }
            current.firstNotNullOfOrNull { it.handle(request) } ?: StubResponse.json(404, """{"code":"not_found"}""")
        } catch (e: Exception) {
            StubResponse.json(500, """{"code":"stub_error"}""")
        }
        response.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        if (response.body.isNotEmpty() || response.status >= 200) {
            exchange.responseHeaders.add("Content-Type", response.contentType)
        }
        val length = if (response.body.isEmpty()) -1L else response.body.size.toLong()
        exchange.sendResponseHeaders(response.status, length)
        exchange.responseBody.use { if (response.body.isNotEmpty()) it.write(response.body) }
    }
}
