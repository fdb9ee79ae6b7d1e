/*
 * Where a notification tap leads: the inbox, or one recording's transcript.
 */
package com.dalvitro.evovoice.push

sealed interface PushTarget {
    data object Inbox : PushTarget
    class Transcript(val recordingId: String) : PushTarget {
        override fun toString(): String = "Transcript" // recordingId echo 금지
    }
}
