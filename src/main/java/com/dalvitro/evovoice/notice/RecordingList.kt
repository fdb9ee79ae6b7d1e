/*
 * Keeps the recordings fetched from a RecordingSource and turns each fetch into a display state
 * plus the connectionLost, stale and unauthorized flags. load replaces the items, newest first,
 * and maps failures so that items already shown stay visible. delete removes an entry locally when
 * the server reports it deleted or not found. targetOf chooses how an entry opens from its status.
 * A request counter discards the result of a load once a later load has started.
 */
package com.dalvitro.evovoice.notice

import com.dalvitro.evovoice.connection.isConnectionLoss
import com.dalvitro.evovoice.upload.UploadError

class RecordingList(
    private val source: RecordingSource,
    private val limit: Int = 200,
) {
    var items: List<RecordingItem> = emptyList()
        private set
    var state: RecordingListState = RecordingListState.LOADING
        private set
    /**
     * Last listRecordings failed with a connection-loss error. Cleared by
     * the next list call that succeeds or fails for another reason.
     */
    @Volatile
    var connectionLost: Boolean = false
        private set
    var stale: Boolean = false
        private set
    var unauthorized: Boolean = false
        private set

    /**
     * True when the fetch filled the limit, so the source may hold more recordings; with limit
     * 200, returning 200 items sets it.
     */
    val partial: Boolean get() = items.size >= limit

    private var requestSeq = 0

    fun load() {
        // Each call takes a fresh number, and the checks below drop a result once a newer load has
        // bumped the counter.
        val seq = ++requestSeq
        val hadItems = items.isNotEmpty()
        // A refresh of a non-empty list keeps its current state, so LOADING appears only when
        // there is nothing to show.
        if (!hadItems) state = RecordingListState.LOADING
        when (val r = source.listRecordings(limit)) {
            is ApiResult.Ok -> {
                if (seq != requestSeq) return
                items = sort(r.value)
                stale = false
                connectionLost = false
                state = if (items.isEmpty()) RecordingListState.EMPTY
                else RecordingListState.SUCCESS
            }
            is ApiResult.Err -> {
                if (seq != requestSeq) return
                connectionLost = isConnectionLoss(r.error)
                onError(r.error, hadItems)
            }
        }
    }

    /**
     * Branch order matters. UNAUTHORIZED sets only the flag and leaves state as it is. OFFLINE
     * with items keeps SUCCESS but marks the list stale. Any other error leaves state unchanged if
     * items were shown.
     */
    private fun onError(error: UploadError, hadItems: Boolean) {
        when {
            error == UploadError.UNAUTHORIZED -> unauthorized = true
            error == UploadError.OFFLINE && hadItems -> {
                stale = true
                state = RecordingListState.SUCCESS
            }
            error == UploadError.OFFLINE -> state = RecordingListState.OFFLINE
            !hadItems -> state = RecordingListState.ERROR
        }
    }

    fun delete(recordingId: String): DeleteOutcome =
        when (val r = source.deleteRecording(recordingId)) {
            is ApiResult.Ok -> {
                items = items.filterNot { it.recordingId == recordingId }
                // Only SUCCESS becomes EMPTY; OFFLINE and ERROR are left as they are.
                if (items.isEmpty() && state == RecordingListState.SUCCESS) {
                    state = RecordingListState.EMPTY
                }
                DeleteOutcome.REMOVED
            }
            is ApiResult.Err -> when {
                // The recording is already gone on the server, so it is treated like a successful
                // delete.
                r.error == UploadError.NOT_FOUND -> {
                    items = items.filterNot { it.recordingId == recordingId }
                    if (items.isEmpty() && state == RecordingListState.SUCCESS) {
                        state = RecordingListState.EMPTY
                    }
                    DeleteOutcome.REMOVED
                }
                r.error == UploadError.UNAUTHORIZED -> {
                    unauthorized = true
                    DeleteOutcome.UNAUTHORIZED
                }
                r.error == UploadError.OFFLINE -> DeleteOutcome.OFFLINE
                else -> DeleteOutcome.FAILED
            }
        }

    fun targetOf(recordingId: String): OpenTarget? {
        val item = items.firstOrNull { it.recordingId == recordingId } ?: return null
        return when {
            // Failed is tested before done, so an item that reports both opens as Failed.
            item.isFailed -> OpenTarget.Failed(item.recordingId, item.fileName, item.errorCode)
            item.isDone -> OpenTarget.Transcript(item.recordingId)
            else -> OpenTarget.Unknown(item.recordingId)
        }
    }

    companion object {
        /**
         * A null timestamp sorts as Long.MIN_VALUE, putting undated items last in their original
         * order.
         */
        fun sort(list: List<RecordingItem>): List<RecordingItem> =
            list.sortedByDescending { it.createdAtMillis ?: Long.MIN_VALUE }
    }
}
