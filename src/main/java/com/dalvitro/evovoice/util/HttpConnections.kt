package com.dalvitro.evovoice.util

import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URI
import java.net.URISyntaxException

/**
 * Creates a [HttpURLConnection] to the target URL. Essentially parses the String [url] into a
 * [URI], then converts that to a URL and opens a connection.
 * @param url the target for the connection
 * @return a connection ready to connect
 * @throws MalformedURLException if the URL is malformed
 */
fun openHttpConnection(url: String): HttpURLConnection {
    val parsed = try {
        URI(url).toURL()
    } catch (e: URISyntaxException) {
        throw MalformedURLException("bad url")
    } catch (e: IllegalArgumentException) {
        throw MalformedURLException("bad url")
    }
    return parsed.openConnection() as HttpURLConnection
}
