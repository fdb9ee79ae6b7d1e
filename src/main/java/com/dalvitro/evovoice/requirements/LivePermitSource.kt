/*
 * Implements the permit source by building a new ImplementationPermitApi around whatever caller
 * the provider returns at each call, then forwarding request, list or revoke to it and returning
 * its SetResult unchanged.
 */
package com.dalvitro.evovoice.requirements

import com.dalvitro.evovoice.upload.VoiceCaller

class LivePermitSource(
    private val callerProvider: () -> VoiceCaller?,
) : ImplementationPermitSource {
    private fun <T> withApi(block: (ImplementationPermitApi) -> SetResult<T>): SetResult<T> {
        // With no caller, every operation returns Err(UNAUTHORIZED) without constructing the API.
        val caller = callerProvider() ?: return SetResult.Err(SetFailure.UNAUTHORIZED)
        return block(ImplementationPermitApi(caller))
    }

    override fun request(setId: String, version: Int) =
        withApi { it.request(setId, version) }

    override fun list() = withApi { it.list() }

    override fun revoke(requestId: String) = withApi { it.revoke(requestId) }

    override fun toString() = "LivePermitSource"
}
