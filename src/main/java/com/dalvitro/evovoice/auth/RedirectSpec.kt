package com.dalvitro.evovoice.auth

/**
 * The Android custom-scheme redirect for the `evo-voice-android` client.
 * The manifest's intent-filter `<data>` cannot reference a Kotlin constant, so
 * the values here must be kept in step with it by hand.
 */
object RedirectSpec {
    /** Public OAuth client id. */
    const val CLIENT_ID = "evo-voice-android"

    /** Custom URL scheme — the part of the redirect before `:`. */
    const val SCHEME = "com.dalvitro.evovoice"

    /** Callback path landed on after login. */
    const val LOGIN_PATH = "/oauth2redirect"

    /** Callback path landed on after logout. */
    const val LOGOUT_PATH = "/oauth2logout"

    /** The full login redirect URI. */
    const val LOGIN_URI = "$SCHEME:$LOGIN_PATH"

    /** The full logout redirect URI. */
    const val LOGOUT_URI = "$SCHEME:$LOGOUT_PATH"
}
