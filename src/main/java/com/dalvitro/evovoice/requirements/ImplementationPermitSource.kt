package com.dalvitro.evovoice.requirements

/**
 * The owner's implementation permits on the build side. The production
 * implementation is [ImplementationPermitApi].
 *
 * A permit is addressed by its server-assigned [PermitInfo.requestId]; a
 * [request] targets an EXACT version.
 */
interface ImplementationPermitSource {
    /** Request a permit for [setId] pinned to the EXACT [version]. */
    fun request(setId: String, version: Int): SetResult<PermitInfo>

    /** Permits visible to this owner. */
    fun list(): SetResult<List<PermitInfo>>

    /** Revoke a permission by its server-assigned [requestId]. */
    fun revoke(requestId: String): SetResult<Unit>
}
