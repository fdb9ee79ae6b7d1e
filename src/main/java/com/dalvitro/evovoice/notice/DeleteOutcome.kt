package com.dalvitro.evovoice.notice

/** What deleting a recording on the server came to; a 404 counts as REMOVED. */
enum class DeleteOutcome { REMOVED, OFFLINE, FAILED, UNAUTHORIZED }
