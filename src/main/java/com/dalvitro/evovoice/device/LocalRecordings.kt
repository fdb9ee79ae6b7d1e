package com.dalvitro.evovoice.device

import com.dalvitro.evovoice.util.deleteQuietly
import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * Persistent copy of finished recordings, kept as `<id>.m4a` in [dir] until deleted. Pure `java.io` over a
 * directory the caller hands in.
 *
 * Files are named by recording id, which must be a single path segment of `[A-Za-z0-9._-]{1,128}` without
 * `..`; every entry point checks that so a hostile or malformed id can never escape the directory.
 */
class LocalRecordings(private val dir: File) {

    /**
     * Move a finished file into the kept directory as `<id>.m4a`. Uses a move (`renameTo`) and falls back
     * to copy+delete when the rename fails (e.g. across volumes). Returns false on any failure.
     */
    fun keep(source: File?, recordingId: String): Boolean {
        // Empty sources are refused, so a zero-byte file never becomes a kept copy.
        if (source == null || !isSafeId(recordingId) || !source.isFile || source.length() == 0L) return false
        return try {
            dir.mkdirs()
            val target = File(dir, "$recordingId$EXT")
            // renameTo signals failure by returning false rather than throwing, so the copy path
            // runs only then. The copy replaces any existing copy for the same id.
            if (!source.renameTo(target)) {
                source.copyTo(target, overwrite = true)
                source.deleteQuietly()
            }
            // Success is judged on the target itself, so a copy that ends up empty still returns
            // false.
            target.isFile && target.length() > 0
        } catch (ioError: IOException) {
            false
        } catch (denied: SecurityException) {
            false
        }
    }

    /** The kept file for an id, or null if it is not present (or the id is malformed). */
    fun fileFor(recordingId: String): File? {
        if (!isSafeId(recordingId)) return null
        val file = File(dir, "$recordingId$EXT")
        return file.takeIf { it.isFile && it.length() > 0 }
    }

    /** Ids with a local kept copy. */
    fun ids(): Set<String> = copies().map { it.name.removeSuffix(EXT) }.toSet()

    /** Number of locally kept recordings. */
    fun count(): Int = copies().size

    /** Total bytes kept locally. */
    fun totalBytes(): Long = copies().sumOf { it.length() }

    /** Delete one kept recording. True when a copy was removed. */
    fun delete(recordingId: String): Boolean = fileFor(recordingId)?.delete() ?: false

    /** Delete every kept recording, returning how many were removed. */
    fun deleteAll(): Int = copies().count { it.delete() }

    /**
     * listFiles returns null when dir is missing or unreadable, which counts as no copies. Only
     * names passing isSafeId are listed, so stray files never appear in ids() and deleteAll()
     * never removes them.
     */
    private fun copies(): List<File> = dir.listFiles()
        ?.filter { it.isFile && it.name.endsWith(EXT) && isSafeId(it.name.removeSuffix(EXT)) }
        ?: emptyList()

    override fun toString(): String = "LocalRecordings"

    companion object {
        private const val EXT = ".m4a"

        /** A single path segment; never trust a name to build a path from. Fully anchored. */
        private val SAFE_ID = Regex("[A-Za-z0-9._-]{1,128}")

        /**
         * The pattern allows dots, so `..` has to be rejected separately.
         */
        fun isSafeId(id: String): Boolean = SAFE_ID.matches(id) && !id.contains("..")

        /** Human size for the storage row — KB (rounded up) below a megabyte, otherwise one-decimal MB or two-decimal GB. */
        fun sizeLabel(bytes: Long): String = when {
            // KB rounds up, so 1500 bytes gives (1500 + 1023) / 1024 = 2 KB and 0 bytes gives 0
            // KB. Locale.ROOT keeps a dot as the decimal mark, so 1_572_864 bytes is "1.5 MB" on
            // every device.
            bytes < 1_048_576L -> "${(bytes + 1023) / 1024} KB"
            bytes < 1_073_741_824L -> "%.1f MB".format(Locale.ROOT, bytes / 1_048_576.0)
            else -> "%.2f GB".format(Locale.ROOT, bytes / 1_073_741_824.0)
        }
    }
}
