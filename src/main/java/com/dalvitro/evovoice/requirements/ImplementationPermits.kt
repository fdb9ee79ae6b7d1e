package com.dalvitro.evovoice.requirements

/**
 * The permit lifecycle: keyed by the stable set id, checked against the CURRENT set
 * version via [PermitRules.view], and rebuilt from the owner's permit list on every
 * [refresh].
 *
 *  - a [grant] fires ONLY when [PermitRules.view] would show it;
 *  - a [cancel] revokes the permission through the source and fires ONLY when
 *    [PermitRules.view] would show cancel;
 *  - every result is a [PermitOutcome].
 *
 * The `known` map is not synchronized.
 */
class ImplementationPermits(
    private val source: ImplementationPermitSource,
    private val latestVersion: (setId: String) -> Int,
) {
    private val known = HashMap<String, PermitInfo>()

    fun current(setId: String): PermitInfo? = known[setId]

    /** Drop everything known. */
    fun clear() = known.clear()

    /** The view for [setId], resolved against the stored permit. */
    fun view(setId: String): PermitUi =
        PermitRules.view(latestVersion(setId), known[setId])

    /**
     * Re-reads the owner's permits and replaces the local view. Rows without a set
     * id are skipped; per set, the highest version in the read wins.
     */
    fun refresh(): PermitOutcome = when (val read = source.list()) {
        is SetResult.Err -> outcome(read.failure)
        is SetResult.Ok -> {
            // Clearing first means a permit absent from the new list is forgotten. A failed read
            // leaves known untouched.
            known.clear()
            for (incoming in read.value) {
                val setId = incoming.setId ?: continue
                val already = known[setId]
                // Never replace a newer version's permit with an older row.
                if (already == null || incoming.version >= already.version) {
                    known[setId] = incoming
                }
            }
            PermitOutcome.OK
        }
    }

    /**
     * Requests permission for [setId] at the CURRENT version — only when the view
     * would offer it.
     */
    fun grant(setId: String): PermitOutcome {
        // The version is read once, so the check and the request use the same version even if
        // latestVersion changes between calls.
        val version = latestVersion(setId)
        if (!PermitRules.view(version, known[setId]).showGrant) return PermitOutcome.NOT_ALLOWED
        return when (val result = source.request(setId, version)) {
            is SetResult.Ok -> {
                // Store the permit under the set and version that were requested.
                known[setId] = result.value.copy(setId = setId, version = version)
                PermitOutcome.OK
            }
            is SetResult.Err -> when (result.failure) {
                SetFailure.CONFLICT -> {
                    // The refresh outcome is discarded. The caller sees CONFLICT even if the
                    // re-read fails.
                    refresh()
                    PermitOutcome.CONFLICT
                }
                // SERVER also covers an undecodable reply to a request the server may have
                // accepted, so the list is re-read. The outcome of that re-read is ignored.
                SetFailure.SERVER -> {
                    refresh()
                    PermitOutcome.FAILED
                }
                else -> outcome(result.failure)
            }
        }
    }

    /**
     * Revokes a permission by its server-assigned id, then marks it canceled
     * locally and drops its result link. Only done when the view would show cancel.
     */
    fun cancel(setId: String): PermitOutcome {
        val permit = known[setId]
        // With no stored permit there is no request id to revoke, so nothing is sent.
        if (permit == null || !PermitRules.view(latestVersion(setId), permit).showCancel) {
            return PermitOutcome.NOT_ALLOWED
        }
        return when (val result = source.revoke(permit.requestId)) {
            is SetResult.Ok -> {
                // This is updated locally only. The next refresh replaces it with the server's
                // row.
                known[setId] = permit.copy(status = PermitStatus.CANCELED, resultUrl = null)
                PermitOutcome.OK
            }
            is SetResult.Err -> when (result.failure) {
                SetFailure.CONFLICT -> {
                    refresh()
                    PermitOutcome.CONFLICT
                }
                else -> outcome(result.failure)
            }
        }
    }

    /**
     * CONFLICT, SERVER and INVALID reach the else branch as FAILED.
     */
    private fun outcome(failure: SetFailure): PermitOutcome = when (failure) {
        SetFailure.UNAUTHORIZED -> PermitOutcome.UNAUTHORIZED
        SetFailure.NOT_OWNER -> PermitOutcome.NOT_OWNER
        SetFailure.OFFLINE -> PermitOutcome.OFFLINE
        SetFailure.FEATURE_OFF, SetFailure.NOT_FOUND -> PermitOutcome.UNAVAILABLE
        // Everything else is a failure.
        else -> PermitOutcome.FAILED
    }

    override fun toString(): String = "ImplementationPermits"
}
