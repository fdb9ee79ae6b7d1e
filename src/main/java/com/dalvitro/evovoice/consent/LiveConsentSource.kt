/*
 * Implements ConsentSource by asking the provider for a VoiceCaller on every call and wrapping it
 * in a new ConsentApi, so a change in sign-in applies to the next call.
 */
package com.dalvitro.evovoice.consent

import com.dalvitro.evovoice.upload.VoiceCaller

class LiveConsentSource(
    private val callerProvider: () -> VoiceCaller?,
) : ConsentSource {

    override fun record(version: Int, acceptedAtEpochSeconds: Long): ConsentOutcome {
        // Without a caller nothing is sent; ConsentSync then keeps the outbox entry because the
        // outcome is not SENT.
        val caller = callerProvider() ?: return ConsentOutcome.NOT_SIGNED_IN
        return ConsentApi(caller).record(version, acceptedAtEpochSeconds)
    }

    override fun withdraw(version: Int): ConsentOutcome {
        val caller = callerProvider() ?: return ConsentOutcome.NOT_SIGNED_IN
        return ConsentApi(caller).withdraw(version)
    }

    override fun fetch(): ConsentFetch {
        val caller = callerProvider()
            ?: return ConsentFetch(ConsentOutcome.NOT_SIGNED_IN, null)
        return ConsentApi(caller).fetch()
    }

    override fun toString(): String = "LiveConsentSource"
}
