/*
 * Rejects files locally before any session is created, by checking first for an empty size, then
 * the size cap, then the extension.
 */
package com.dalvitro.evovoice.upload

/** Client-side precheck of file size and extension. */
internal object UploadPrecheck {
    /**
     * 512 MiB.
     */
    const val MAX_FILE_BYTES: Long = 512L * 1024 * 1024
    val EXTENSIONS = setOf("wav", "mp3", "m4a", "ogg", "flac", "webm")

    fun check(fileName: String, size: Long): UploadError? {
        if (size <= 0) return UploadError.EMPTY_FILE
        if (size > MAX_FILE_BYTES) return UploadError.FILE_TOO_LARGE
        // Only the text after the last dot counts, compared in lowercase: "a.tar.WAV" passes as
        // "wav", while a name without a dot yields "" and fails.
        val ext = fileName.substringAfterLast('.', "").lowercase()
        if (ext !in EXTENSIONS) return UploadError.UNSUPPORTED_FORMAT
        return null
    }
}
