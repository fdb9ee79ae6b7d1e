package com.dalvitro.evovoice.requirements

/**
 * Pure permit rules. The most load-bearing one: a row only counts as this session's request when its
 * version equals the version we just asked for — otherwise a stale or foreign request must never
 * pollute the current capture's UI.
 */
object PermitRules {
    /** True only when we actually asked for [latestVersion] and the cloud returned THAT same version. */
    fun effective(latestVersion: Int, info: PermitInfo?): Boolean =
        info != null && latestVersion > 0 && info.version == latestVersion

    /**
     * The recording-request row shown in the success area. [needsRegrant] is true when the cloud has
     * a request for this recording but it belongs to an older version — it is never shown as this
     * version's request, so the capture re-grants instead. A `canceled` permit is a deliberate end,
     * not a need to regrant.
     */
    fun view(latestVersion: Int, info: PermitInfo?): PermitUi {
        val eff = effective(latestVersion, info)
        // Status stays null for stale or foreign rows, which also suppresses the done link and the
        // cancel button.
        val status = if (info != null && eff) info.status else null
        // A canceled or failed current-version request can be granted again.
        val retryableFailure = status == PermitStatus.CANCELED || status == PermitStatus.FAILED
        // Example: asked for version 3, row at version 2 pending gives null status, showGrant and
        // needsRegrant true; latestVersion 0 hides grant.
        return PermitUi(
            status = status,
            link = if (status == PermitStatus.DONE) info?.resultUrl else null,
            note = if (eff && info != null) info.resultNote else null,
            error = if (eff && info != null) info.error else null,
            showGrant = latestVersion > 0 && (info == null || !eff || retryableFailure),
            showCancel = status == PermitStatus.PENDING,
            needsRegrant = info != null && !eff && info.status != PermitStatus.CANCELED,
        )
    }
}
