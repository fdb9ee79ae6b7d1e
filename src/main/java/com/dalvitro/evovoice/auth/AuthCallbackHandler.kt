package com.dalvitro.evovoice.auth

import java.security.MessageDigest

/**
 * Handles an incoming OAuth callback URI on the login scheme + path: takes the pending login,
 * validates the returned `state` and exchanges the code for tokens. Any other URI is reported as
 * [CallbackFailure.SCHEME_OR_PATH_MISMATCH] without touching the pending login.
 *
 * State-validated: the callback's `state` must echo the pending login's `state`, compared in
 * constant time. `state` is the CSRF guard against login-CSRF and code injection.
 */
class AuthCallbackHandler(
    private val pending: PendingAuthStore,
    private val exchange: (PendingLogin, code: String) -> TokenResult,
    private val loginScheme: String = RedirectSpec.SCHEME,
    private val loginPath: String = RedirectSpec.LOGIN_PATH,
) {
    fun handle(rawUri: String?): CallbackResult {
        val uri = ParsedCallback.parse(rawUri)
        // A URI that is not ours — foreign scheme, other path, or unparseable — is not this
        // handler's to consume. It must NOT take the pending login below: that would destroy an
        // in-flight sign-in.
        if (uri == null || uri.scheme != loginScheme || uri.path != loginPath) {
            return CallbackResult.Failure(CallbackFailure.SCHEME_OR_PATH_MISMATCH)
        }
        // Ours by scheme + path: take the pending login, which a repeated callback finds already used.
        val pendingLogin = pending.take() ?: return CallbackResult.Failure(CallbackFailure.STATE_ALREADY_USED)

        // The pending login is already consumed here, so every failure below leaves it used and
        // the user must start a new sign-in.
        val query = OidcRequests.parseQuery(uri.query)
            ?: return CallbackResult.Failure(CallbackFailure.STATE_MISSING)
        val returnedState = query["state"] ?: return CallbackResult.Failure(CallbackFailure.STATE_MISSING)
        // State is checked before any error or code, so only a callback echoing our state can
        // report a provider error or reach the exchange.
        if (!constantTimeEquals(returnedState, pendingLogin.pkce.state)) {
            return CallbackResult.Failure(CallbackFailure.STATE_MISMATCH)
        }
        // The provider reported an error for the authorize request: a failed login, not a refused exchange.
        if ("error" in query) return CallbackResult.Failure(CallbackFailure.PROVIDER_ERROR)

        // A blank code counts as missing, so exchange is never called with it.
        val code = query["code"]?.takeIf { it.isNotBlank() }
            ?: return CallbackResult.Failure(CallbackFailure.CODE_MISSING)

        // The exchange receives the pending login this callback was validated against.
        return when (val result = exchange(pendingLogin, code)) {
            is TokenResult.Success -> CallbackResult.Success(result.tokens, pendingLogin.profile)
            // A server-side failure reads as unavailable, not as a rejected sign-in.
            is TokenResult.Failure -> CallbackResult.Failure(
                when (result.reason) {
                    // Every other failure reason reads as a rejected exchange.
                    TokenFailure.SERVER -> CallbackFailure.UNAVAILABLE
                    else -> CallbackFailure.EXCHANGE_REJECTED
                },
            )
        }
    }

    /**
     * toByteArray encodes as UTF-8; isEqual answers false when the lengths differ.
     */
    private fun constantTimeEquals(a: String, b: String): Boolean =
        MessageDigest.isEqual(a.toByteArray(), b.toByteArray())
}
