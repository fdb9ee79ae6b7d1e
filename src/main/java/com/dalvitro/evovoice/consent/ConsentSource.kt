/*
 * Contract for sending and fetching consent; withdraw returns UNSUPPORTED unless overridden.
 */
package com.dalvitro.evovoice.consent

interface ConsentSource {

    fun record(version: Int, acceptedAtEpochSeconds: Long): ConsentOutcome

    fun withdraw(version: Int): ConsentOutcome = ConsentOutcome.UNSUPPORTED

    fun fetch(): ConsentFetch
}
