package com.dalvitro.evovoice.update

/** Seam over Play's update-availability query. */
fun interface PlayUpdateSource {
    /**
     * Returns Unknown, never UpToDate, when Play's answer is not known.
     */
    fun query(): PlayUpdateResult
}
