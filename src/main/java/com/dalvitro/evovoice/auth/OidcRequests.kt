package com.dalvitro.evovoice.auth

import java.net.URLDecoder
import java.net.URLEncoder

object OidcRequests {

    /**
     * Returns the URL to send the browser to.
     */
    fun authorizeUrl(
        discovery: OidcDiscovery,
        config: OidcConfig,
        pkce: Pkce
    ): String = discovery.authorizationEndpoint + querySeparator(discovery.authorizationEndpoint) + form(
        codeFlowParams(config, config.scopes.joinToString(" "), pkce)
    )

    /**
     * The end-session URL, or `null` when the provider publishes no end-session endpoint.
     */
    fun logoutUrl(
        discovery: OidcDiscovery,
        config: OidcConfig,
        postLogoutRedirectUri: String?,
        idTokenHint: String? = null
    ): String? {
        val endpoint = discovery.endSessionEndpoint ?: return null
        val hint = IdTokenHint.accept(idTokenHint)
        val params = buildList {
            if (hint != null) add("id_token_hint" to hint)
            add("client_id" to config.clientId)
            if (!postLogoutRedirectUri.isNullOrBlank()) add("post_logout_redirect_uri" to postLogoutRedirectUri)
        }
        return "$endpoint${querySeparator(endpoint)}${form(params)}"
    }

    /** `&` after an endpoint that already carries a query, else `?`. */
    private fun querySeparator(endpoint: String): String = if ('?' in endpoint) "&" else "?"

    /**
     * application/x-www-form-urlencoded pairs joined with `&`.
     */
    fun form(params: List<Pair<String, String>>): String =
        params.joinToString("&") { (key, value) -> "${encode(key)}=${encode(value)}" }

    fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
        // A space is spelled %20 rather than +.
        .replace("+", "%20")
        .replace("*", "%2A")
        .replace("%7E", "~")

    /**
     * Every well-formed pair, or `null` when the query is not valid form encoding or repeats
     * a name. A parameter without `=` is skipped.
     */
    fun parseQuery(query: String?): Map<String, String>? {
        if (query.isNullOrEmpty()) return emptyMap()
        val out = LinkedHashMap<String, String>()
        for (pair in query.split('&')) {
            if (pair.isEmpty() || '=' !in pair) continue
            val (key, value) = try {
                URLDecoder.decode(pair.substringBefore('='), "UTF-8") to
                    URLDecoder.decode(pair.substringAfter('='), "UTF-8")
            } catch (e: IllegalArgumentException) {
                return null // malformed percent-encoding
            }
            if (out.put(key, value) != null) return null
        }
        return out
    }

    private fun codeFlowParams(
        config: OidcConfig,
        scope: String,
        pkce: Pkce
    ): List<Pair<String, String>> = listOf(
        "client_id" to config.clientId,
        "response_type" to "code",
        "redirect_uri" to config.redirectUri,
        "scope" to scope,
        "state" to pkce.state,
        "code_challenge" to pkce.challenge,
        "code_challenge_method" to Pkce.METHOD
    )
}
