/*
 * Blocking GET and form POST calls that return a status and a fully buffered body.
 */
package com.dalvitro.evovoice.auth

import java.io.IOException

/**
 * Minimal blocking HTTP client.
 */
interface HttpTransport {
    @Throws(IOException::class) fun get(url: String): HttpResponse
    @Throws(IOException::class) fun postForm(url: String, form: String): HttpResponse
}
