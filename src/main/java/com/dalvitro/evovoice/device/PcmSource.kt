package com.dalvitro.evovoice.device

/** `AudioRecord` surface behind a seam. */
interface PcmSource {
    val recording: Boolean
    /**
     * False when the underlying recorder failed to open; AudioRecord then throws on start.
     */
    val initialized: Boolean
    fun start()

    /**
     * A negative value is a device error code: `AudioRecord.read` returns an error code such as
     * `ERROR_DEAD_OBJECT` instead of throwing.
     */
    fun read(buffer: ShortArray, offset: Int, size: Int): Int
    fun stop()
    fun release()
}
