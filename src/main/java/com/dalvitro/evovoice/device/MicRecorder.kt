package com.dalvitro.evovoice.device

import java.io.File
import java.io.IOException

/** Container-written hardware recorder behind a seam. */
interface MicRecorder {
    /** Throws on device failure. */
    @Throws(IOException::class)
    fun start(target: File)
    /**
     * stop and release declare no checked exception, so device errors here arrive unchecked.
     */
    fun stop()
    fun release()
}
