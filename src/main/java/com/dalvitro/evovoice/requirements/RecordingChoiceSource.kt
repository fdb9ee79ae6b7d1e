package com.dalvitro.evovoice.requirements

/** Reads the local recording choice list. */
fun interface RecordingChoiceSource {
    /**
     * Not a suspend function, so it blocks whichever thread calls it.
     */
    fun load(): SetResult<List<RecordingChoice>>
}
