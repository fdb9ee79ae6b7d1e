package com.dalvitro.evovoice.live

/**
 * Cuts a running stream of samples into fixed-length segments.
 *
 * Takes no bytes from the caller; per chunk it only reports slice offsets.
 */
class SegmentCutter(
    sampleRate: Int,
    segmentSeconds: Int,
) {
    /**
     * Long, so the product cannot overflow Int. For example, 48000 Hz for 60 s gives 2,880,000
     * samples per segment.
     */
    private val perSegment: Long = sampleRate.toLong() * segmentSeconds

    init {
        require(sampleRate > 0 && segmentSeconds > 0) { "sampleRate and segmentSeconds must be positive" }
    }

    var inSegment = 0L
        private set

    /** True if any samples of the current, not yet cut, segment were fed. */
    val hasData: Boolean get() = inSegment > 0L

    /**
     * Feeds [available] samples. [onPart] is called once per slice with the offset into the chunk,
     * the slice length, and whether this slice completes a segment.
     */
    fun feed(available: Int, onPart: (offset: Int, len: Int, complete: Boolean) -> Unit) {
        var offset = 0
        while (offset < available) {
            val room = perSegment - inSegment
            val len = minOf(room, (available - offset).toLong()).toInt()
            inSegment += len
            val complete = inSegment >= perSegment
            // Reset before the callback so the next slice starts a fresh segment. With 100 per
            // segment, 90 already fed and 30 available, the slices are (0,10,true) and
            // (10,20,false).
            if (complete) inSegment = 0L
            onPart(offset, len, complete)
            offset += len
        }
    }

    /** Drops a partial segment. */
    fun reset() {
        inSegment = 0L
    }
}
