/*
 * Lists the states a transcript view can be in.
 */
package com.dalvitro.evovoice.notice

/** Transcript 视图状态。 */
enum class TranscriptState {
    LOADING,
    SUCCESS,
    EMPTY,
    PREPARING,
    ERROR,
    OFFLINE,
    NOT_FOUND,
    TOO_LARGE
}
