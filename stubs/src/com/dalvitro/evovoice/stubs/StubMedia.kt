/*
 * Stand-in media knowledge (not part of the app) for Robolectric's MediaPlayer, which plays only
 * media it is told about: StubMedia (ShadowMediaPlayer.setMediaInfoProvider) tells it each file's
 * real length, read from the file itself (a 16-bit PCM WAV's samples, an MPEG-4's movie header),
 * so a player opens any such file, its position moves with the clock and it completes. A file of
 * neither kind is unknown to it and the player fails, as a phone's does on what it cannot decode.
 */
package com.dalvitro.evovoice.stubs

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

object StubMedia : ShadowMediaPlayer.MediaInfoProvider {
    /** A DataSource keeps the path it was given in this field, and shows it nowhere else. */
    private val path = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }

    /** The file's real length; none (the player fails) for what is not a WAV or MPEG-4 file. */
    override fun get(source: DataSource): ShadowMediaPlayer.MediaInfo? =
        lengthMs(File(path.get(source) as String))?.let { ShadowMediaPlayer.MediaInfo(it, 0) }

    /** A file's length in ms: a WAV's from its samples (as the live microphone reads them), an MPEG-4's from its movie header. */
    private fun lengthMs(file: File): Int? = runCatching { StubLiveMic.readWav(file) }.getOrNull()
        ?.let { (rate, pcm) -> (pcm.size * 1000L / rate).toInt() }
        ?: try {
            RandomAccessFile(file, "r").use(::mp4Ms)
        } catch (e: IOException) {
            null
        }

    /** The length in ms of a file held in memory (an upload to a stand-in server), as of that file on disk. */
    fun lengthMs(audio: ByteArray): Int? {
        val file = File.createTempFile("stub-audio", null)
        return try {
            file.writeBytes(audio)
            lengthMs(file)
        } finally {
            file.delete()
        }
    }

    private fun RandomAccessFile.tag(at: Long): String {
        seek(at)
        return ByteArray(4).also(::readFully).toString(Charsets.US_ASCII)
    }

    /** The movie header's (moov/mvhd) duration over its time scale. */
    private fun mp4Ms(f: RandomAccessFile): Int? {
        if (f.length() < 8 || f.tag(4) != "ftyp") return null
        val moov = f.box(0, f.length(), "moov") ?: return null
        val mvhd = f.box(moov.first, moov.second, "mvhd") ?: return null
        f.seek(mvhd.first)
        val long = f.readInt() ushr 24 == 1
        f.skipBytes(if (long) 16 else 8)
        val scale = f.readInt().toLong()
        val duration = if (long) f.readLong() else f.readInt().toLong() and 0xffffffffL
        return if (scale > 0) (duration * 1000 / scale).toInt() else null
    }

    /** The content (from, until) of the first box of [type] among the boxes between [from] and [until]. */
    private fun RandomAccessFile.box(from: Long, until: Long, type: String): Pair<Long, Long>? {
        var pos = from
        while (pos + 8 <= until) {
            seek(pos)
            var size = readInt().toLong() and 0xffffffffL
            val id = tag(pos + 4)
            val head = if (size == 1L) 16L else 8L
            if (size == 1L) size = readLong() else if (size == 0L) size = until - pos
            if (size < head) return null
            if (id == type) return pos + head to pos + size
            pos += size
        }
        return null
    }
}
