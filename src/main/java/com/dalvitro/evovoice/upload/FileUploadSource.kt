package com.dalvitro.evovoice.upload

import java.io.File
import java.io.RandomAccessFile

/** An [UploadSource] backed by a file on disk; reads each chunk on demand. */
class FileUploadSource(private val file: File) : UploadSource {
    /**
     * Re-read on every access, so the size follows the file as it is now.
     */
    override val size: Long get() = file.length()

    override fun read(offset: Long, length: Int): ByteArray {
        val buf = ByteArray(length)
        RandomAccessFile(file, "r").use { raf ->
            raf.seek(offset)
            // Throws EOFException when fewer than length bytes remain after offset, so a short
            // chunk is never returned.
            raf.readFully(buf)
        }
        return buf
    }
}
