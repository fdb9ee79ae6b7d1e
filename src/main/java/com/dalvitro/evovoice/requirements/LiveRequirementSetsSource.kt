/*
 * Implements RequirementSetsSource over RequirementSetsApi. Each of the nine operations asks the
 * provider for a caller, builds a new RequirementSetsApi with it and returns that call's SetResult
 * unchanged. Because the caller is fetched per call, a caller that appears or changes later is
 * used without recreating this source.
 */
package com.dalvitro.evovoice.requirements

import com.dalvitro.evovoice.upload.VoiceCaller

class LiveRequirementSetsSource(
    private val callerProvider: () -> VoiceCaller?,
) : RequirementSetsSource {
    private fun <T> withApi(block: (RequirementSetsApi) -> SetResult<T>): SetResult<T> {
        // With no caller, every method returns Err(UNAUTHORIZED) without constructing
        // RequirementSetsApi.
        val caller = callerProvider() ?: return SetResult.Err(SetFailure.UNAUTHORIZED)
        return block(RequirementSetsApi(caller))
    }

    override fun listSets() = withApi { it.listSets() }
    override fun createSet(name: String) = withApi { it.createSet(name) }
    override fun getSet(setId: String) = withApi { it.getSet(setId) }
    override fun deleteSet(setId: String) = withApi { it.deleteSet(setId) }
    override fun linkRecording(setId: String, recordingId: String) =
        withApi { it.linkRecording(setId, recordingId) }
    override fun unlinkRecording(setId: String, recordingId: String) =
        withApi { it.unlinkRecording(setId, recordingId) }
    override fun patchItem(setId: String, itemId: String, patch: ItemPatch) =
        withApi { it.patchItem(setId, itemId, patch) }
    override fun confirmVersion(setId: String) = withApi { it.confirmVersion(setId) }
    override fun getVersion(setId: String, number: Int, includeDropped: Boolean) =
        withApi { it.getVersion(setId, number, includeDropped) }

    override fun toString() = "LiveRequirementSetsSource"
}
