package com.dalvitro.evovoice.device

import android.media.MediaPlayer
import com.dalvitro.evovoice.ui.PlayerControl
import java.io.File
import java.io.IOException

/**
 * Plays one finished recording from a local file via [android.media.MediaPlayer], behind the
 * [PlayerControl] seam so the detail screen stays free of `android.media`. Position is read only
 * on demand ([positionMs]).
 *
 * All [MediaPlayer] calls tolerate illegal-state races and tear down cleanly on [release]; a missing or
 * unreadable file just flips [failed] instead of crashing the screen.
 */
class RecordingPlayer(file: File) : PlayerControl {

    private var player: MediaPlayer? = null

    override var failed: Boolean = false
        private set

    init {
        try {
            val mediaPlayer = MediaPlayer()
            // Assigned before setDataSource so that fail() can release the player if preparing
            // throws.
            player = mediaPlayer
            mediaPlayer.setDataSource(file.absolutePath)
            // Prepares synchronously, so a missing or unreadable file throws here and marks the
            // player failed.
            mediaPlayer.prepare()
            // rewind to the start when playback completes
            mediaPlayer.setOnCompletionListener { it.seekTo(0) }
        } catch (e: IOException) {
            fail()
        } catch (e: RuntimeException) {
            fail()
        }
    }

    /**
     * After this, player is null, so every later call is a no-op or returns 0 or false.
     */
    private fun fail() {
        failed = true
        try {
            player?.release()
        } catch (e: RuntimeException) {
        }
        player = null
    }

    override fun positionMs(): Int = try {
        player?.currentPosition ?: 0
    } catch (e: IllegalStateException) {
        0
    }

    override fun durationMs(): Int = try {
        // MediaPlayer reports -1 when the duration is unknown, so the value is clamped to 0.
        player?.duration?.coerceAtLeast(0) ?: 0
    } catch (e: IllegalStateException) {
        0
    }

    override val isPlaying: Boolean
        get() = try {
            player?.isPlaying == true
        } catch (e: IllegalStateException) {
            false
        }

    override fun toggle() {
        val active = player ?: return
        try {
            if (active.isPlaying) active.pause() else active.start()
        } catch (e: IllegalStateException) {
            fail()
        }
    }

    override fun pause() {
        try {
            val active = player ?: return
            if (active.isPlaying) active.pause()
        } catch (e: IllegalStateException) {
            fail()
        }
    }

    override fun seekTo(ms: Int) {
        try {
            // Clamped to the known duration, so with a duration of 0 every seek lands at 0.
            player?.seekTo(ms.coerceIn(0, durationMs()))
        } catch (e: IllegalStateException) {
            fail()
        }
    }

    /**
     * Unlike fail(), this leaves failed unchanged. Later calls do nothing because player is null.
     */
    fun release() {
        try {
            player?.release()
        } catch (e: RuntimeException) {
        }
        player = null
    }
}
