package com.dalvitro.evovoice.consent

/**
 * The server's consents: the versions the user agreed to (null when the fetch failed) and its
 * consent status, when it reports one.
 */
class ConsentFetch(
    val outcome: ConsentOutcome,
    val versions: List<Int>?,
    val status: ServerConsentStatus? = null,
) {
    override fun toString(): String = "ConsentFetch($outcome)"
}
