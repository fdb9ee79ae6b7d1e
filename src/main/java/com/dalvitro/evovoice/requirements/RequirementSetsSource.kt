/*
 * Remote operations on requirement sets. Each returns a SetResult: either Ok with a value, or Err
 * with a SetFailure that callers turn into notices or a reauthentication.
 */
package com.dalvitro.evovoice.requirements

/** Access to requirement sets: their items, versions and linked recordings. */
interface RequirementSetsSource {
    fun listSets(): SetResult<List<SetSummary>>
    fun createSet(name: String): SetResult<SetDetail>
    fun getSet(setId: String): SetResult<SetDetail>
    fun patchItem(setId: String, itemId: String, patch: ItemPatch): SetResult<ReqItem>
    fun linkRecording(setId: String, recordingId: String): SetResult<Unit>
    fun unlinkRecording(setId: String, recordingId: String): SetResult<Unit>
    fun confirmVersion(setId: String): SetResult<VersionSummary>
    /**
     * The controller passes includeDropped true when opening a version for viewing, and false when
     * fetching the latest version.
     */
    fun getVersion(setId: String, number: Int, includeDropped: Boolean): SetResult<VersionDetail>
    fun deleteSet(setId: String): SetResult<Unit>
}
