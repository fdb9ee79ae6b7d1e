package com.dalvitro.evovoice.upload

import java.io.IOException

/** A byte source with ranged reads and a known total size. */
interface UploadSource {
    val size: Long

    @Throws(IOException::class)
    fun read(offset: Long, length: Int): ByteArray
}
