/*
 * Permit source whose request, list and revoke each return Err(FEATURE_OFF) immediately, whatever
 * the arguments, in the same SetResult shape as the live source.
 */
package com.dalvitro.evovoice.requirements

internal object NoPermitSource : ImplementationPermitSource {
    override fun request(setId: String, version: Int): SetResult<PermitInfo> =
        SetResult.Err(SetFailure.FEATURE_OFF)

    override fun list(): SetResult<List<PermitInfo>> = SetResult.Err(SetFailure.FEATURE_OFF)

    override fun revoke(requestId: String): SetResult<Unit> = SetResult.Err(SetFailure.FEATURE_OFF)
}
