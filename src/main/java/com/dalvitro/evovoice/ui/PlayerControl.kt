/*
 * Playback surface whose position, duration and seek target are all Int milliseconds.
 */
package com.dalvitro.evovoice.ui

/** Small playback surface. */
interface PlayerControl {
    val isPlaying: Boolean
    fun positionMs(): Int
    fun durationMs(): Int
    val failed: Boolean
    fun toggle()
    fun seekTo(ms: Int)
    fun pause()
}
