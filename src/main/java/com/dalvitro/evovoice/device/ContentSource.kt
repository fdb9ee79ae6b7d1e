package com.dalvitro.evovoice.device

import android.content.ContentResolver
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns

import com.dalvitro.evovoice.upload.UploadSource

import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer

/**
 * An [UploadSource] over a platform `content://` URI — one picked from the system file picker.
 *
 * Reads go through [ContentResolver.openFileDescriptor] in `"r"` mode. The descriptor is opened for the duration of
 * a single `read` call and closed before it returns.
 */
class ContentSource private constructor(
    private val resolver: ContentResolver,
    private val uri: Uri,
    val displayName: String,
    override val size: Long,
) : UploadSource {

    /**
     * Always returns exactly length bytes; a range running past the end throws "short read"
     * instead of returning fewer.
     */
    override fun read(offset: Long, length: Int): ByteArray {
        val buffer = ByteBuffer.allocate(length)

        val descriptor: ParcelFileDescriptor =
            resolver.openFileDescriptor(uri, "r") ?: throw IOException("cannot open")

        // `use` closes the descriptor whether the read succeeds or throws.
        descriptor.use {
            // Each call reopens the descriptor, so reading a source in ten chunks opens it ten
            // times.
            FileInputStream(it.fileDescriptor).channel.use { channel ->
                var pos = offset
                // A positional read may return fewer bytes than asked and does not move the
                // channel, so it loops with its own position.
                while (buffer.hasRemaining()) {
                    val read = channel.read(buffer, pos)
                    if (read < 0) throw IOException("short read")
                    pos += read
                }
            }
        }

        return buffer.array()
    }

    val sourceKey: String
        get() = uri.toString()

    override fun toString(): String = "ContentSource"

    companion object {
        /**
         * Resolves [uri] to a [ContentSource], or `null` if the provider does not report its name or size.
         */
        fun open(resolver: ContentResolver, uri: Uri): ContentSource? {
            var name: String? = null
            // -1 marks the size as unknown; a missing or null SIZE column leaves it there and open
            // returns null.
            var size: Long = -1L

            val projection = arrayOf(
                OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE,
            )

            resolver.query(uri, projection, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (nameIndex >= 0) name = cursor.getString(nameIndex)

                    val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex)
                }
            }

            val resolved = name ?: return null
            if (size < 0L) return null

            return ContentSource(resolver, uri, resolved, size)
        }
    }
}
