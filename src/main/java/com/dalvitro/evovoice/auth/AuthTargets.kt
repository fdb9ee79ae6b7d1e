package com.dalvitro.evovoice.auth

/** Where each sign-in profile signs in and which API its tokens open. Swappable in MainWiring. */
fun interface AuthTargets {
    /** Null when the profile has no realm configured. */
    fun targetFor(profile: AuthProfile): AuthTarget?
}

/** One realm: its OIDC [issuer] and the voice API base URL (no trailing slash), when there is one. */
class AuthTarget(val issuer: String, val apiBaseUrl: String?) {
    override fun toString(): String = "AuthTarget($issuer)"

    companion object {
        /** A literal `https://` URL with a non-blank host. */
        fun isHttps(url: String): Boolean =
            url.startsWith("https://") && url.removePrefix("https://").substringBefore('/').isNotBlank()
    }
}

/** The built-in realms (dev placeholders, as the other configs). */
val builtInAuthTargets: AuthTargets = AuthTargets { profile ->
    when (profile) {
        AuthProfile.ORGANIZATION -> AuthTarget("https://auth.example/realms/evo-org", "https://api.example")
        AuthProfile.PERSONAL -> AuthTarget("https://auth.example/realms/evo-personal", "https://api.example")
    }
}
