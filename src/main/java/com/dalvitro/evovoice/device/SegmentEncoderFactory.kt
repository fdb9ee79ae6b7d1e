package com.dalvitro.evovoice.device

// Opens a [SegmentEncoder] for each segment.
internal val SegmentEncoderFactory: SegmentWriterFactory = SegmentWriterFactory { target, rate ->
    SegmentEncoder.open(target, rate)
}
