package com.dalvitro.evovoice.push

import com.dalvitro.evovoice.notice.NoticeApi

/**
 * A parsed push payload. Without a [recordingId] the tap always opens the inbox.
 */
class PushMessage(val kind: PushKind, val recordingId: String?) {

    /** The screen a notification tap should surface. */
    fun target(): PushTarget {
        // A missing or rejected id sends the tap to the inbox, whatever the kind.
        val id = recordingId ?: return PushTarget.Inbox
        return when (kind) {
            // Only the success kinds open the transcript; the failure kinds go to the inbox.
            PushKind.TRANSCRIBED, PushKind.SUMMARIZED -> PushTarget.Transcript(id)
            else -> PushTarget.Inbox
        }
    }

    override fun toString(): String = "PushMessage(${kind.wire})" // recordingId not printed

    companion object {
        /** Parses FCM data; null (dropped) unless the `type` is a known kind. */
        fun parse(data: Map<String, String?>): PushMessage? {
            val kind = PushKind.fromWire(data["type"]) ?: return null
            // An id that fails NoticeApi.isSafeId becomes null; the message itself is still kept.
            return PushMessage(kind, data["recordingId"]?.takeIf { NoticeApi.isSafeId(it) })
        }
    }
}
