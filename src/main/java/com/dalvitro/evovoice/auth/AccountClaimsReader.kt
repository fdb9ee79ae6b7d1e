package com.dalvitro.evovoice.auth

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * Pulls who the account is out of a token the app already holds — read offline.
 */
object AccountClaimsReader {

    /** Longest kept value per claim, in chars. */
    internal const val NAME_MAX = 60
    internal const val EMAIL_MAX = 100
    internal const val LOGIN_ID_MAX = 100
    /**
     * Only these blocks count as Hangul when deciding whether family and given names are joined
     * without a space.
     */
    private val HANGUL_BLOCKS = setOf(
        Character.UnicodeBlock.HANGUL_SYLLABLES,
        Character.UnicodeBlock.HANGUL_JAMO,
        Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO,
        Character.UnicodeBlock.HANGUL_JAMO_EXTENDED_A,
        Character.UnicodeBlock.HANGUL_JAMO_EXTENDED_B,
    )

    /**
     * The claims shown for [idToken], or `null` when the token is unreadable or carries nothing.
     * It is run through [AccountApprovalJudge.payloadOf] first, so a token too large or too deeply
     * nested to be an account token never reaches the parser here either.
     */
    fun read(idToken: String?): AccountClaims? {
        val payload = AccountApprovalJudge.payloadOf(idToken) ?: return null
        // The login id is read first because it is also the fallback for the display name.
        val loginId = payload["preferred_username"].clean(LOGIN_ID_MAX)
        val name = displayName(
            family = payload["family_name"].clean(NAME_MAX),
            given = payload["given_name"].clean(NAME_MAX),
            preferred = loginId,
            fallbackName = payload["name"].clean(NAME_MAX),
        )
        // An email that fails the shape check is dropped instead of being kept as it came.
        val email = payload["email"].clean(EMAIL_MAX)?.takeIf(::looksLikeEmail)
        // Null only when name, email and login id are all missing.
        return AccountClaims(name, email, loginId).takeUnless(AccountClaims::isEmpty)
    }

    /**
     * The human name: family and given names joined (without a space when both are Hangul), else
     * the preferred login id, else `name`; cut to [NAME_MAX] chars.
     */
    internal fun displayName(
        family: String?,
        given: String?,
        preferred: String?,
        fallbackName: String?,
    ): String? {
        val familyName = family?.trim()?.ifEmpty { null }
        val givenName = given?.trim()?.ifEmpty { null }
        val joined = when {
            familyName != null && givenName != null ->
                if (isHangul(familyName) && isHangul(givenName)) {
                    "$familyName$givenName"
                } else {
                    "$familyName $givenName"
                }
            familyName != null -> familyName
            givenName != null -> givenName
            else -> null
        }
        // Example: family "Smith" and given "Anna" give "Smith Anna", and two Hangul parts join
        // with no space. The final trim removes a space the cut to NAME_MAX can leave.
        return (
            joined
                ?: preferred?.trim()?.ifEmpty { null }
                ?: fallbackName?.trim()?.ifEmpty { null }
            )
            ?.take(NAME_MAX)?.trim()?.ifEmpty { null }
    }

    /** The glyph in a monogram — one code point, which for supplementary scripts is a surrogate pair. */
    internal fun initial(displayName: String?): String? {
        val name = displayName?.trim()?.ifEmpty { null } ?: return null
        // A surrogate pair is read as one code point, so a name that starts with a supplementary
        // character yields both chars, not half a pair.
        val first = Character.codePointAt(name, 0)
        return String(Character.toChars(first))
    }

    /**
     * Whether two claim values would read as one: equal after trimming, ignoring case. A missing or
     * blank value never matches.
     */
    internal fun sameDisplayValue(a: String?, b: String?): Boolean {
        val x = a?.trim()?.ifEmpty { null } ?: return false
        val y = b?.trim()?.ifEmpty { null } ?: return false
        return x.equals(y, ignoreCase = true)
    }

    private fun isHangul(text: String): Boolean {
        var sawAny = false
        var index = 0
        while (index < text.length) {
            val codePoint = Character.codePointAt(text, index)
            index += Character.charCount(codePoint)
            // Inner spaces do not disqualify a name, but all-whitespace text answers false through
            // sawAny.
            if (Character.isWhitespace(codePoint)) continue
            if (Character.UnicodeBlock.of(codePoint) !in HANGUL_BLOCKS) return false
            sawAny = true
        }
        return sawAny
    }

    /**
     * Strip control characters, bound the length, drop the empty.
     */
    private fun JsonElement?.clean(maxChar: Int): String? {
        val primitive = this as? JsonPrimitive ?: return null
        if (!primitive.isString) return null
        // Controls are removed before the trim and the cut, so they neither use up the length
        // limit nor stop the trim.
        val sanitized = primitive.content
            .filterNot(Char::isISOControl)
            .trim()
            .take(maxChar)
            .trim()
        return sanitized.ifEmpty { null }
    }

    private fun looksLikeEmail(value: String): Boolean {
        // Example: "a@b" passes; "@b", "a@", "a@b@c" and "a b@c" fail.
        val at = value.indexOf('@')
        return at > 0 && at == value.lastIndexOf('@') && at < value.length - 1 &&
            value.none(Char::isWhitespace)
    }
}
