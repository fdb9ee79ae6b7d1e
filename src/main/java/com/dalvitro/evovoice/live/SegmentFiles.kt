package com.dalvitro.evovoice.live

import com.dalvitro.evovoice.util.deleteQuietly
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

/**
 * The disk store for encoded (m4a) segments — one file per segment.
 */
class SegmentFiles(private val dir: File) : SegmentSource {

    private val committed = AtomicInteger(0)
    override val count: Int get() = committed.get()

    fun fileFor(seq: Int): File = File(dir, "seg-$seq.m4a")

    /** A scratch .part file for the next segment. Writing happens first, commit() only renames. */
    @Throws(IOException::class)
    fun nextTarget(): File {
        // The second isDirectory check covers mkdirs failing because the directory appeared in the
        // meantime.
        if (!dir.isDirectory && !dir.mkdirs() && !dir.isDirectory) throw IOException("cannot create segment dir")
        // The scratch name keeps the "seg-" prefix, so cleanup also removes abandoned scratch
        // files.
        return File(dir, "seg-$count.part")
    }

    /** Commits a finished encode as the next segment. False if the file came out empty or broken. */
    fun commit(target: File): Boolean = if (target.isFile && target.length() != 0L) {
        // The counter only moves after a successful rename, so a failed commit leaves this
        // sequence number free for the next attempt.
        val dest = fileFor(count)
        // Clears a stale file with this number, because renameTo may fail when the destination
        // exists.
        deleteQuietly(dest)
        if (!target.renameTo(dest)) {
            deleteQuietly(target)
            false
        } else {
            committed.incrementAndGet()
            true
        }
    } else {
        deleteQuietly(target)
        false
    }

    fun discard(target: File) {
        deleteQuietly(target)
    }

    /** The segment as m4a; throws IOException when it is out of range or gone. */
    @Throws(IOException::class)
    override fun read(seq: Int): ByteArray {
        if (seq !in 0 until count) throw IOException("segment out of range")
        val f = fileFor(seq)
        if (!f.isFile) throw IOException("segment missing")
        return f.readBytes()
    }

    override fun release(seq: Int) {
        // Deletes the file but keeps count, so a later read of this seq throws "segment missing".
        if (seq >= 0) deleteQuietly(fileFor(seq))
    }

    /** Deletes leftover .part files and resumes counting at [count]. */
    fun restore(count: Int) {
        dir.listFiles { f: File -> f.name.endsWith(".part") }?.forEach { it.delete() }
        committed.set(count.coerceAtLeast(0))
    }

    /** Drops every segment file and resets the counter. */
    fun cleanup() {
        dir.listFiles { f: File -> f.name.startsWith("seg-") }?.forEach { it.delete() }
        committed.set(0)
    }

    override fun toString(): String = "SegmentFiles(count=$count)"
}
