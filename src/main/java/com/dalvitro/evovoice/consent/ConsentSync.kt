/*
 * Reconciles device consent with the server. sync first flushes any queued outbox change. Only
 * when nothing is left pending and the device consent is current does it fetch the server's view.
 * It clears the local consent when the server reports withdrawal or lacks the required version.
 */
package com.dalvitro.evovoice.consent

class ConsentSync(
    private val consent: RecordingConsent,
    private val outbox: ConsentOutbox,
    private val source: ConsentSource,
    private val requiredVersion: Int = RecordingConsent.CURRENT_VERSION,
) {

    fun flush(): ConsentOutcome? {
        val p = outbox.pending() ?: return null
        val outcome = if (p.withdrawn) source.withdraw(p.version)
                      else source.record(p.version, p.atEpochSeconds)
        // Any outcome other than SENT leaves the entry queued for a later flush.
        if (outcome == ConsentOutcome.SENT) outbox.clearIfStill(p)
        return outcome
    }

    fun sync(): ConsentSyncResult {
        val none = ConsentSyncResult(unauthorized = false, reasked = false)

        if (flush() == ConsentOutcome.UNAUTHORIZED) {
            return ConsentSyncResult(unauthorized = true, reasked = false)
        }

        // A change that is still unsent would be contradicted by the server's stale view, so the
        // check is skipped.
        if (outbox.pending() != null) return none

        // Snapshot used after the fetch to detect a local change made meanwhile.
        val onDevice = consent.consentedAt()
        if (!consent.isCurrent) return none

        val fetched = source.fetch()
        if (fetched.outcome == ConsentOutcome.UNAUTHORIZED) {
            return ConsentSyncResult(unauthorized = true, reasked = false)
        }
        val consentedVersions = fetched.versions ?: return none

        val withdrawnOnServer = fetched.status == ServerConsentStatus.WITHDRAWN
        // For example, with versions [1, 2] and required 2, the maximum is 2 and nothing changes;
        // an empty list counts as 0 and falls through to clearing.
        if (!withdrawnOnServer && (consentedVersions.maxOrNull() ?: 0) >= requiredVersion) {
            return none
        }

        // The server holds no current consent: drop the local one so the user is asked again,
        // unless it changed while the fetch was running.
        if (outbox.pending() == null && consent.consentedAt() == onDevice && consent.isCurrent) {
            consent.clear()
            return ConsentSyncResult(unauthorized = false, reasked = true)
        }
        return none
    }

    override fun toString(): String = "ConsentSync"
}
