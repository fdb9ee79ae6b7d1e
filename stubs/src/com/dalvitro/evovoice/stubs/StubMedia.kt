/*
 * Stand-in media knowledge (not part of the app) for Robolectric's MediaPlayer, which plays only
 * media it is told about: StubMedia (ShadowMediaPlayer.setMediaInfoProvider) tells it each file's
 * real length, read from the file itself (a 16-bit PCM WAV's samples, an MPEG-4's movie header),
 * so a player opens any such file, its position moves with the clock and it completes. A file of
 * neither kind is unknown to it and the player fails, as a phone's does on what it cannot decode.
 */
package com.dalvitro.evovoice.stubs

import java.io.File
import java.nio.ByteBuffer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

object StubMedia : ShadowMediaPlayer.MediaInfoProvider {
    /** A DataSource keeps the path it was given in this field, and shows it nowhere else. */
    private val path = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }

    /** The file's real length; none (the player fails) for what is not a WAV or MPEG-4 file. */
    override fun get(source: DataSource): ShadowMediaPlayer.MediaInfo? =
        runCatching { File(path.get(source) as String).readBytes() }.getOrNull()
            ?.let(::lengthMs)?.let { ShadowMediaPlayer.MediaInfo(it, 0) }

    /** A file's length in ms from its bytes: a WAV's from its samples (as the live microphone reads them), an MPEG-4's from its movie header. */
    fun lengthMs(audio: ByteArray): Int? = runCatching { StubLiveMic.readWav(audio) }.getOrNull()
        ?.let { (rate, pcm) -> (pcm.size * 1000L / rate).toInt() }
        ?: runCatching { mp4Ms(ByteBuffer.wrap(audio)) }.getOrNull()

    private fun ByteBuffer.tag(at: Long) = String(array(), at.toInt(), 4, Charsets.US_ASCII)

    /** The movie header's (moov/mvhd) duration over its time scale. */
    private fun mp4Ms(b: ByteBuffer): Int? {
        if (b.limit() < 8 || b.tag(4) != "ftyp") return null
        val moov = b.box(0, b.limit().toLong(), "moov") ?: return null
        val mvhd = b.box(moov.first, moov.second, "mvhd") ?: return null
        val long = b.get(mvhd.first.toInt()).toInt() == 1
        val at = mvhd.first.toInt() + if (long) 20 else 12
        val scale = b.getInt(at).toLong()
        val duration = if (long) b.getLong(at + 4) else b.getInt(at + 4).toLong() and 0xffffffffL
        return if (scale > 0) (duration * 1000 / scale).toInt() else null
    }

    /** The content (from, until) of the first box of [type] among the boxes between [from] and [until]. */
    private fun ByteBuffer.box(from: Long, until: Long, type: String): Pair<Long, Long>? {
        var pos = from
        while (pos + 8 <= until) {
            var size = getInt(pos.toInt()).toLong() and 0xffffffffL
            val head = if (size == 1L) 16L else 8L
            if (size == 1L) size = getLong(pos.toInt() + 8) else if (size == 0L) size = until - pos
            if (size < head) return null
            if (tag(pos + 4) == type) return pos + head to pos + size
            pos += size
        }
        return null
    }
}
