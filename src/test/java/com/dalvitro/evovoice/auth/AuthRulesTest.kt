/*
 * Exercises the sign-in rules without a network: PKCE and request URLs, the redirect callback,
 * discovery checks, token-endpoint answers and account approval. FakeTransport answers discovery
 * GETs with a JSON document from doc() and every form POST with a swappable lambda, so one
 * OidcClient or LoginController can be driven through several server answers in turn. MemoryStore
 * backs TokenStore with a plain map, so a test can see whether a refresh kept or wiped the saved
 * session.
 */
package com.dalvitro.evovoice.auth

import java.io.IOException
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AuthRulesTest {
    private val issuer = "https://auth.example/realms/evo-personal"
    /**
     * Shared discovery for tests that call OidcRequests or begin pending logins directly; its
     * revocation endpoint is null.
     */
    private val discovery = OidcDiscovery(issuer, "$issuer/auth", "$issuer/token", null)

    /** Answers discovery from [doc] and every POST with [post]. */
    private class FakeTransport(var doc: String, var post: () -> HttpResponse) : HttpTransport {
        // The URL is ignored and every GET returns the current doc with status 200; doc and post
        // are vars so a test can change the server's answers between calls on the same client.
        override fun get(url: String) = HttpResponse(200, doc)
        override fun postForm(url: String, form: String) = post()
    }

    /**
     * Each argument bends one part of the document: the issuer, the token endpoint or the PKCE
     * method list. The revocation endpoint is always plain http, and the accepted case turns it
     * into null rather than a rejection.
     */
    private fun doc(issuer: String = this.issuer, token: String = "$issuer/token", methods: String = "\"S256\"") =
        """{"issuer":"$issuer","authorization_endpoint":"$issuer/auth","token_endpoint":"$token",""" +
            """"revocation_endpoint":"http://x/revoke","code_challenge_methods_supported":[$methods]}"""

    private class MemoryStore : KeyValueStore {
        val map = HashMap<String, String>()
        override fun get(key: String) = map[key]
        override fun put(values: Map<String, String>) = map.putAll(values)
        /**
         * Removes only the given keys and leaves the rest of the map alone.
         */
        override fun remove(keys: Set<String>) { map.keys.removeAll(keys) }
    }

    /**
     * Puts the claims JSON, base64url-encoded without padding, between a fixed header segment and
     * a fixed signature segment, so only the payload differs between cases.
     */
    private fun jwt(claims: String) = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toByteArray()) + ".c2ln"

    @Test fun pkceFollowsRfc7636() {
        // RFC 7636 appendix B.
        val verifier = "dBjftJeZ4CVP-mB92K27uhbUJU1p1r_wW1gFWFOEjXk"
        assertEquals("E9Melhoa2OwvFrEMTJguCHaoeK1t8URWbuGJSstw-cM", Pkce.challengeOf(verifier))
        assertTrue(Pkce.isValidVerifier(verifier) && Pkce.isValidVerifier(Pkce.generate().verifier))
        // Dropping one character leaves 42 characters, below the 43 a verifier needs, and '+' is
        // outside the URL-safe alphabet; each alone must fail.
        assertFalse(Pkce.isValidVerifier(verifier.drop(1)) || Pkce.isValidVerifier(verifier.replace('-', '+')))
        val url = OidcRequests.authorizeUrl(discovery, OidcConfig(issuer, "c", "com.dalvitro.evovoice:/oauth2redirect"), Pkce.generate())
        // The scope's spaces are encoded as %20 rather than '+', and code_challenge_method is the
        // last parameter.
        assertTrue(url.contains("&scope=openid%20profile%20email&") && url.endsWith("&code_challenge_method=S256"))
        // Endpoints that already carry a query get the parameters after an `&`.
        val tenant = OidcDiscovery(issuer, "$issuer/auth?kc_idp_hint=x", "$issuer/token", "$issuer/logout?ui=1")
        val config = OidcConfig(issuer, "c", "x:/r")
        // The endpoint's own kc_idp_hint query is kept, and client_id follows it directly after an
        // '&'.
        assertTrue(OidcRequests.authorizeUrl(tenant, config, Pkce.generate()).startsWith("$issuer/auth?kc_idp_hint=x&client_id=c&"))
        assertEquals("$issuer/logout?ui=1&client_id=c", OidcRequests.logoutUrl(tenant, config, null))
        // encode turns a space into %20 and '*' into %2A, and leaves '~' as it is.
        assertEquals("a%20b%2A~", OidcRequests.encode("a b*~"))
        // parseQuery reads '+' as a space and decodes %7E. A bare name with no '=', such as c, is
        // left out of the map.
        assertEquals(mapOf("a" to "1 2", "b" to "~"), OidcRequests.parseQuery("a=1+2&b=%7E&c"))
        // A repeated name makes the whole query unreadable, so the result is null rather than a
        // map holding one of the values.
        assertNull(OidcRequests.parseQuery("a=1&a=2"))
        // A broken percent escape also gives null for the whole query.
        assertNull(OidcRequests.parseQuery("a=%zz"))
    }

    @Test fun callbackChecksStateBeforeAnythingElse() {
        val pending = PendingAuthStore()
        var exchangeResult: TokenResult = TokenResult.Failure(TokenFailure.SERVER)
        // The exchange lambda reads exchangeResult on each call, so a test can change the token
        // endpoint's answer between callbacks.
        val handler = AuthCallbackHandler(pending, { _, _ -> exchangeResult })
        // Each call begins a fresh pending login and returns its state, so every case below starts
        // from one outstanding login.
        fun start() = Pkce.generate().also { pending.begin(PendingLogin(AuthProfile.PERSONAL, it, discovery)) }.state
        fun reason(uri: String) = (handler.handle(uri) as CallbackResult.Failure).reason

        var state = start()
        assertEquals(CallbackFailure.SCHEME_OR_PATH_MISMATCH, reason("com.dalvitro.evovoice:/oauth2logout"))
        // A state that does not match the pending one fails with STATE_MISMATCH. On the next line
        // the genuine state is reported as already used, so the pending login does not survive the
        // failed attempts.
        assertEquals(CallbackFailure.STATE_MISMATCH, reason("com.dalvitro.evovoice:/oauth2redirect?code=c&state=x$state"))
        assertEquals(CallbackFailure.STATE_ALREADY_USED, reason("com.dalvitro.evovoice:/oauth2redirect?code=c&state=$state"))
        state = start()
        assertEquals(CallbackFailure.PROVIDER_ERROR, reason("com.dalvitro.evovoice:/oauth2redirect?error=access_denied&state=$state"))
        state = start()
        assertEquals(CallbackFailure.CODE_MISSING, reason("com.dalvitro.evovoice:/oauth2redirect?state=$state"))
        // A login is pending, yet a callback without any state is refused as STATE_MISSING and is
        // not matched to it.
        start()
        assertEquals(CallbackFailure.STATE_MISSING, reason("com.dalvitro.evovoice:/oauth2redirect?code=c"))
        state = start()
        // exchangeResult is still a SERVER failure here, and the handler reports it as
        // UNAVAILABLE; INVALID_GRANT below becomes EXCHANGE_REJECTED instead.
        assertEquals(CallbackFailure.UNAVAILABLE, reason("com.dalvitro.evovoice:/oauth2redirect?code=c&state=$state"))
        state = start()
        exchangeResult = TokenResult.Failure(TokenFailure.INVALID_GRANT)
        assertEquals(CallbackFailure.EXCHANGE_REJECTED, reason("com.dalvitro.evovoice:/oauth2redirect?code=c&state=$state"))
    }

    @Test fun discoveryIsRejectedUnlessItIsTheIssuersHttpsS256Document() {
        // The expected issuer carries a trailing slash while the document's issuer has none, and
        // the two still match.
        fun parse(body: String) = OidcDiscoveryParser.parse(body, "$issuer/")
        val accepted = parse(doc()) as DiscoveryResult.Accepted
        // The document's http revocation endpoint is dropped to null, and the document as a whole
        // is still accepted.
        assertNull(accepted.discovery.revocationEndpoint)
        // The well-known path is appended after the issuer's trailing slash without doubling the
        // slash.
        assertEquals("$issuer/.well-known/openid-configuration", OidcDiscoveryParser.url("$issuer/"))
        assertEquals(DiscoveryResult.Rejected(DiscoveryRejection.ISSUER_MISMATCH), parse(doc(issuer = "https://auth.example/realms/x")))
        assertEquals(DiscoveryResult.Rejected(DiscoveryRejection.PKCE_S256_UNSUPPORTED), parse(doc(methods = "\"plain\"")))
        // Only the token endpoint is made http here, and that alone rejects the document.
        assertEquals(DiscoveryResult.Rejected(DiscoveryRejection.INSECURE_ENDPOINT), parse(doc(token = "http://auth.example/token")))
        assertEquals(DiscoveryResult.Rejected(DiscoveryRejection.BAD_DOCUMENT), parse("<html>"))

        // Each call builds a fresh controller over an empty MemoryStore, and the client factory
        // pairs the config it receives with the transport under test.
        fun begin(targets: AuthTargets, transport: HttpTransport) =
            LoginController(targets, TokenStore(MemoryStore()), { OidcClient(it, transport) }).begin(AuthProfile.PERSONAL)
        val fake = FakeTransport(doc(methods = "\"plain\"")) { throw IOException() }
        // A targets lookup that returns null is reported as INVALID_CONFIGURATION.
        assertEquals(BeginResult.Failed(BeginFailure.INVALID_CONFIGURATION), begin({ null }, fake))
        // The built-in targets reach the fake, whose document matches the personal issuer but
        // lists only the plain method, so begin stops with PKCE_UNSUPPORTED.
        assertEquals(BeginResult.Failed(BeginFailure.PKCE_UNSUPPORTED), begin(builtInAuthTargets, fake))
        // An http issuer used with the real transport ends as UNAVAILABLE, not as a configuration
        // error.
        assertEquals(BeginResult.Failed(BeginFailure.UNAVAILABLE), begin({ AuthTarget("http://auth.example", null) }, HttpsUrlConnectionTransport()))
    }

    @Test fun tokenResponsesMapToFailures() {
        val fake = FakeTransport(doc()) { HttpResponse(200, "") }
        // The clock is pinned at 1000 s so the computed expiry can be checked exactly.
        val client = OidcClient(OidcConfig(issuer, "c", "r"), fake, now = { 1000 })
        // Swaps the POST answer before each call, so one client walks through every status.
        fun refresh(status: Int, body: String = ""): TokenResult {
            fake.post = { HttpResponse(status, body) }
            return client.refresh(discovery, "rt")
        }
        fun failure(status: Int, body: String = "") = (refresh(status, body) as TokenResult.Failure).reason
        // Status 401 maps to UNAUTHORIZED even when the body says invalid_grant; the same body
        // under a 400 below gives INVALID_GRANT.
        assertEquals(TokenFailure.UNAUTHORIZED, failure(401, """{"error":"invalid_grant"}"""))
        assertEquals(TokenFailure.SERVER, failure(404))
        assertEquals(TokenFailure.SERVER, failure(503))
        assertEquals(TokenFailure.INVALID_GRANT, failure(400, """{"error":"invalid_grant"}"""))
        // A 400 whose body is not a recognised error is REJECTED, which is kept apart from
        // INVALID_GRANT.
        assertEquals(TokenFailure.REJECTED, failure(400, "nope"))
        // A 200 whose access token is blank is a BAD_RESPONSE, not a success.
        assertEquals(TokenFailure.BAD_RESPONSE, failure(200, """{"access_token":" "}"""))
        val ok = (refresh(200, """{"access_token":"at","expires_in":60,"refresh_token":"","id_token":"a.b.c="}""") as TokenResult.Success).tokens
        // expires_in is added to the pinned clock: 1000 + 60 = 1060.
        assertEquals(1060L, ok.expiresAtEpochSeconds)
        // Both the empty refresh token and the id token "a.b.c=" come back as null, and the
        // response is still a success.
        assertNull(ok.refreshToken ?: ok.idToken)

        // A refresh that fails on the server keeps the session; a refused one ends it.
        val tokens = TokenStore(MemoryStore()).apply { save(OidcTokens("at", "rt", 0, null), AuthProfile.PERSONAL) }
        val login = LoginController(builtInAuthTargets, tokens, { OidcClient(it, fake) })
        // This issuer matches the built-in personal target, so discovery passes and the refresh
        // reaches the POST.
        fake.doc = doc(issuer = "https://auth.example/realms/evo-personal")
        fake.post = { throw IOException() }
        // An IOException on the token call makes refresh return false but leaves the tokens
        // stored.
        assertFalse(login.refresh())
        assertNotNull(tokens.load())
        fake.post = { HttpResponse(400, """{"error":"invalid_grant"}""") }
        // An invalid_grant answer also returns false, and this time the stored session is cleared.
        assertFalse(login.refresh())
        assertNull(tokens.load())
    }

    @Test fun approvalIsJudgedFromTheEvoApiRoles() {
        fun judge(claims: String, profile: AuthProfile = AuthProfile.PERSONAL) = AccountApprovalJudge.judge(profile, jwt(claims))
        // Only the roles list under resource_access and then evo-api decides. admin there
        // approves, while another role, another client's entry or no resource_access at all leaves
        // the account PENDING.
        assertEquals(AccountApproval.APPROVED, judge("""{"resource_access":{"evo-api":{"roles":["admin"]}}}"""))
        assertEquals(AccountApproval.PENDING, judge("""{"resource_access":{"evo-api":{"roles":["viewer"]}}}"""))
        assertEquals(AccountApproval.PENDING, judge("""{"resource_access":{"other":{}}}"""))
        assertEquals(AccountApproval.PENDING, judge("{}"))
        // Claims of the wrong shape give UNKNOWN rather than PENDING: resource_access as an array
        // or a role that is not a string. The ORGANIZATION profile and a value that is not a token
        // give UNKNOWN as well.
        assertEquals(AccountApproval.UNKNOWN, judge("""{"resource_access":[]}"""))
        assertEquals(AccountApproval.UNKNOWN, judge("""{"resource_access":{"evo-api":{"roles":[1]}}}"""))
        assertEquals(AccountApproval.UNKNOWN, judge("{}", AuthProfile.ORGANIZATION))
        assertEquals(AccountApproval.UNKNOWN, AccountApprovalJudge.judge(AuthProfile.PERSONAL, "not-a-token"))
        // With the first flag false, the second alone decides here: false gives SIGN_IN_AGAIN and
        // true gives SERVER_UNREACHABLE. With both flags true, PENDING stays STILL_PENDING and
        // UNKNOWN lets the user ENTER.
        assertEquals(PendingRecheck.SIGN_IN_AGAIN, pendingRecheckOutcome(false, false, AccountApproval.APPROVED))
        assertEquals(PendingRecheck.SERVER_UNREACHABLE, pendingRecheckOutcome(false, true, AccountApproval.APPROVED))
        assertEquals(PendingRecheck.STILL_PENDING, pendingRecheckOutcome(true, true, AccountApproval.PENDING))
        assertEquals(PendingRecheck.ENTER, pendingRecheckOutcome(true, true, AccountApproval.UNKNOWN))
    }
}
