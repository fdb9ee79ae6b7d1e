/*
 * Holds a transcript's language, duration in seconds, speaker count and segments as a data class
 * compared by value.
 */
package com.dalvitro.evovoice.notice

data class Transcript(
    val language: String,
    val durationSec: Double,
    val speakerCount: Int,
    val segments: List<Segment>,
)
