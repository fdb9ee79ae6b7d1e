/*
 * Names five states a recording list can be in, including empty and offline.
 */
package com.dalvitro.evovoice.notice

enum class RecordingListState {
    LOADING,
    SUCCESS,
    EMPTY,
    ERROR,
    OFFLINE
}
