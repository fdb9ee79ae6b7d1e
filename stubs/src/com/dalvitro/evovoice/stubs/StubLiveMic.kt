/*
 * Stand-in microphone (not part of the app) for live sessions under Robolectric. Robolectric's
 * AudioRecord shadow fills every read at once with silence, so a session would cut its segments as
 * fast as the CPU runs. StubLiveMic gives the shadow a source (ShadowAudioRecord.setSourceProvider)
 * that hands out the PCM of a WAV file (16-bit; channels mixed to mono, resampled to the
 * AudioRecord's rate) at the pace of real time, then silence at the same pace. The file is heard
 * once through: one reader per file, shared by every read and every AudioRecord. The app's code
 * is not changed for it.
 */
package com.dalvitro.evovoice.stubs

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import org.robolectric.shadows.ShadowAudioRecord

object StubLiveMic {
    /** Makes every AudioRecord from now on read [wav], once through (the shadow asks for a source on each read). */
    fun use(wav: File) {
        val (rate, pcm) = readWav(wav.readBytes())
        val heard = Heard(rate, pcm)
        ShadowAudioRecord.setSourceProvider { record -> heard.at(record.sampleRate) }
    }

    fun clear() = ShadowAudioRecord.clearSource()

    /** Writes a mono 16-bit WAV of [seconds] of a tone whose loudness rises each second. */
    fun tone(file: File, seconds: Int, rate: Int = 16_000): File {
        val n = rate * seconds
        val b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(n * 2)
        for (i in 0 until n) b.putShort((2000 * (1 + i / rate) * sin(i * 2 * Math.PI * 440 / rate)).toInt().toShort())
        file.parentFile?.mkdirs()
        return file.apply { writeBytes(b.array()) }
    }

    /** Sample rate and mono samples of a 16-bit PCM WAV file's bytes. */
    fun readWav(wav: ByteArray): Pair<Int, ShortArray> {
        val b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        require(String(b.array(), 0, 4) == "RIFF" && String(b.array(), 8, 4) == "WAVE") { "not a WAV file" }
        var pos = 12
        var channels = 1
        var rate = 16_000
        while (pos + 8 <= b.limit()) {
            val id = String(b.array(), pos, 4)
            val size = b.getInt(pos + 4)
            if (id == "fmt ") {
                require(b.getShort(pos + 8).toInt() == 1 && b.getShort(pos + 22).toInt() == 16) { "16-bit PCM only" }
                channels = b.getShort(pos + 10).toInt()
                rate = b.getInt(pos + 12)
            } else if (id == "data") {
                val frames = minOf(size, b.limit() - pos - 8) / (2 * channels)
                return rate to ShortArray(frames) { f ->
                    (0 until channels).sumOf { c -> b.getShort(pos + 8 + (f * channels + c) * 2).toInt() }.div(channels).toShort()
                }
            }
            pos += 8 + size + (size and 1)
        }
        error("WAV without data")
    }

    /**
     * The file as the microphone hears it from the first read on, in real time: each read takes the
     * next samples and returns no sooner than they are heard; what plays while no one reads is missed.
     */
    private class Heard(private val fileRate: Int, private val pcm: ShortArray) {
        private var startedAt = 0L
        private var given = 0.0 // seconds of the file handed out or missed

        fun at(rate: Int) = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean) =
                read(audioData, offsetInShorts, sizeInShorts, rate)
        }

        @Synchronized
        private fun read(audioData: ShortArray, offset: Int, size: Int, rate: Int): Int {
            val now = System.nanoTime()
            if (startedAt == 0L) startedAt = now
            given = maxOf(given, (now - startedAt) / 1e9 - size.toDouble() / rate)
            for (i in 0 until size) {
                val at = ((given + i.toDouble() / rate) * fileRate).toInt()
                audioData[offset + i] = if (at < pcm.size) pcm[at] else 0
            }
            given += size.toDouble() / rate
            val wait = startedAt + (given * 1e9).toLong() - System.nanoTime()
            if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
            return size
        }
    }
}
