/*
 * Holds one span of text with start and end values and a nullable speaker.
 */
package com.dalvitro.evovoice.notice

data class Segment(
    val start: Double,
    val end: Double,
    val speaker: String?,
    val text: String
)
