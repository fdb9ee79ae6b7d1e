package com.dalvitro.evovoice.live

/** Interface to the recording mechanism: segments are exposed through [source]. */
interface LiveRecorder {

    /** Segments collected so far; the upload queue waits for it to grow. */
    val source: SegmentSource

    /** In-process recording failure. */
    val failed: Boolean

    /** Starts recording with given segment duration; false if the mic is not
     *  ready/available. */
    fun start(segmentSeconds: Int): Boolean

    /** Stops recording. */
    fun stop()

    /** Deletes the current recording's audio. */
    fun cleanup()

    /** Restores the recorder state for [count] already produced segments. */
    fun restore(count: Int)
}
