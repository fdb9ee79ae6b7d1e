/*
 * Sealed cases that each carry a recording id; Failed also holds the file name and a nullable
 * error code.
 */
package com.dalvitro.evovoice.notice

sealed interface OpenTarget {
    data class Transcript(val recordingId: String) : OpenTarget
    data class Failed(val recordingId: String, val fileName: String, val errorCode: String?) : OpenTarget
    data class Unknown(val recordingId: String) : OpenTarget
}
