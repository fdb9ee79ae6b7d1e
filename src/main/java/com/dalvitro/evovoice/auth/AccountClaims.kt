package com.dalvitro.evovoice.auth

/**
 * User-visible account facts from the app's own OAuth token.
 */
class AccountClaims(
    /** The person: the full display name when the claims carry the family/given split. */
    val name: String?,
    /** The account address. */
    val email: String?,
    /**
     * The bare login identifier, kept apart from [name]; used to leave out rows that only repeat it.
     */
    val loginId: String? = null,
) {
    /** First character (one code point) of the name, for the mark. */
    val initial: String? get() = AccountClaimsReader.initial(name)

    /** Whether to show the name row: not when the name is just the login id. */
    val showNameRow: Boolean
        get() = name == null || !AccountClaimsReader.sameDisplayValue(name, loginId)

    /** Whether to show the email row: not when it repeats the login id or the name. */
    val showEmailRow: Boolean
        get() = email == null ||
            (!AccountClaimsReader.sameDisplayValue(email, loginId) && !AccountClaimsReader.sameDisplayValue(email, name))

    /**
     * When this is true, the reader answers null rather than claims with nothing to show.
     */
    val isEmpty: Boolean get() = name == null && email == null && loginId == null

    /**
     * Content equality without a data class, so no generated toString exposes the fields.
     */
    override fun equals(other: Any?): Boolean =
        other is AccountClaims && other.name == name &&
            other.email == email && other.loginId == loginId

    /**
     * Combines the same three fields as equals, so equal claims always hash alike; a null field
     * counts as 0.
     */
    override fun hashCode(): Int {
        var result = name?.hashCode() ?: 0
        result = 31 * result + (email?.hashCode() ?: 0)
        return 31 * result + (loginId?.hashCode() ?: 0)
    }

    /**
     * Deliberately opaque, so the account's values never end up in a string on their own.
     */
    override fun toString(): String = "AccountClaims(redacted)"
}
