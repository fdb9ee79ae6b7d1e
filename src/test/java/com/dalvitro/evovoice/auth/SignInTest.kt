/*
 * Drives the whole sign-in against StubOidc through HttpsUrlConnectionTransport. begin gives an
 * authorize URL, follow plays the browser by reading the redirect, and complete exchanges the code
 * and stores the tokens. Tokens are sealed by EncryptedKeyValueStore over one shared preferences
 * file, so rebuilding tokens and login over that file acts as a process restart.
 */
package com.dalvitro.evovoice.auth

import androidx.test.core.app.ApplicationProvider
import com.dalvitro.evovoice.notice.AesGcmNameCipher
import com.dalvitro.evovoice.stubs.StubOidc
import com.dalvitro.evovoice.stubs.StubServer
import com.dalvitro.evovoice.util.openHttpConnection
import javax.crypto.KeyGenerator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The sign-in jobs as MainActivity wires them, against the StubOidc stand-in. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    // The Keystore is absent here: the token key factory gets a software AES key.
    private val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
    /**
     * The factory hands the same key to every cipher built in this test, so entries sealed by one
     * store open in another built here.
     */
    private val tokenKey = { key }
    private val sealed = SharedPreferencesStore(ApplicationProvider.getApplicationContext(), "evo_voice_auth_enc")
    /**
     * These are vars so the restart test can replace both with new instances over the same sealed
     * file.
     */
    private var tokens = newTokens()
    private var login = newLogin()
    /**
     * A getter, so the gate always wraps the current tokens and login, even after a test replaces
     * them.
     */
    private val gate get() = AccountPendingGate(tokens, login)

    /**
     * Runs after the property initialisers above, once for each test instance.
     */
    init {
        StubOidc.register()
        StubServer.start()
    }

    /**
     * These StubOidc settings outlive a test, so each run puts the defaults back for the next.
     */
    @After fun reset() {
        StubOidc.approved = true
        StubOidc.accessSeconds = 300
        StubOidc.rotateRefresh = true
    }

    private fun newTokens() = TokenStore(EncryptedKeyValueStore(sealed, AesGcmNameCipher(tokenKey)))
    private fun newLogin() = LoginController(builtInAuthTargets, tokens, { cfg -> OidcClient(cfg, HttpsUrlConnectionTransport()) })

    /** The browser's part: open the URL and take the redirect it answers with. */
    private fun follow(url: String): String =
        openHttpConnection(url).run { instanceFollowRedirects = false; getHeaderField("Location") }

    /**
     * Redirects are not followed, so the Location of the authorize answer is the callback URI with
     * code and state, which complete then checks and exchanges.
     */
    private fun signIn(profile: AuthProfile = AuthProfile.PERSONAL): CallbackResult =
        login.complete(follow((login.begin(profile) as BeginResult.Ready).authorizeUrl))

    @Test fun signInStoresTheTokensSealed() {
        val result = signIn(AuthProfile.ORGANIZATION) as CallbackResult.Success
        assertTrue(login.isSignedIn())
        assertEquals(AuthProfile.ORGANIZATION, tokens.profile())
        // The organization profile stores its tokens under an oidc.org prefix. The raw value
        // carries a v1: tag and does not contain the access token in clear.
        val raw = sealed.get("oidc.org.access_token")!!
        assertTrue(raw.startsWith("v1:") && result.tokens.accessToken !in raw)
    }

    @Test fun restartRefreshesAnExpiredSession() {
        // A lifetime of 0 makes the first access token expiring as soon as it is saved.
        StubOidc.accessSeconds = 0
        signIn()
        val spent = tokens.load()!!
        assertTrue(spent.isExpiring(System.currentTimeMillis() / 1000))
        StubOidc.accessSeconds = 300
        tokens = newTokens() // a new process over the same files
        login = newLogin()
        // The fresh controller does not count the expiring session as signed in until refresh has
        // replaced the access token.
        assertFalse(login.isSignedIn())
        assertTrue(login.refresh())
        assertTrue(login.isSignedIn())
        assertNotEquals(spent.accessToken, tokens.load()!!.accessToken)
        // After the refresh the store holds an id token exactly when the sign-in had one.
        assertEquals(spent.idToken != null, tokens.load()!!.idToken != null)
    }

    @Test fun aProviderThatDoesNotRotateKeepsTheSessionRenewable() {
        signIn()
        // With rotation off, two refreshes in a row still succeed, so the refresh token in use
        // stays usable from the store.
        StubOidc.rotateRefresh = false
        assertTrue(login.refresh())
        assertTrue(login.refresh())
    }

    @Test fun signOutGivesTheEndSessionUrlThatReturnsToTheApp() {
        signIn()
        // signOut returns the profile it ended and clears the tokens. logoutUrl still builds a URL
        // with an id_token_hint afterwards, and following it lands on the app's logout redirect.
        val profile = login.signOut()!!
        assertNull(tokens.load())
        val url = login.logoutUrl(profile)!!
        assertTrue(url.startsWith("https://auth.example/realms/evo-personal/protocol/openid-connect/logout?id_token_hint="))
        assertEquals("com.dalvitro.evovoice:/oauth2logout", follow(url))
    }

    @Test fun pendingAccountEntersOnceApproved() {
        StubOidc.approved = false
        signIn()
        assertTrue(gate.isPending())
        StubOidc.approved = true
        // Once approved, one recheck returns ENTER and the gate stops reporting pending.
        assertEquals(PendingRecheck.ENTER, gate.recheck())
        assertFalse(gate.isPending())
    }

    @Test fun accountCardReadsTheIdToken() {
        signIn()
        val claims = AccountClaimsReader.read(tokens.load()?.idToken)!!
        assertEquals("tester", claims.loginId)
        assertEquals("tester@auth.example", claims.email)
    }

    @Test fun sealedEntryOpensOnlyUnderItsOwnKey() {
        val store = EncryptedKeyValueStore(sealed, AesGcmNameCipher(tokenKey))
        store.put(mapOf("a" to "secret"))
        assertEquals("secret", store.get("a"))
        // The sealed value is tied to the name it was written under. Copied raw to b, it does not
        // open, and that failed read also leaves nothing under b in the raw store.
        sealed.put(mapOf("b" to sealed.get("a")!!)) // copied under another key
        assertNull(store.get("b"))
        assertNull(sealed.get("b"))
        val otherKey = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
        // A cipher on a different key cannot open a, and the read gives null instead of throwing.
        assertNull(EncryptedKeyValueStore(sealed, AesGcmNameCipher { otherKey }).get("a"))
    }
}
