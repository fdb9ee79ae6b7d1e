package com.dalvitro.evovoice.notice

/** How a speaker reads in the transcript viewer (see SpeakerNames.label). */
sealed interface SpeakerLabel {
    data object Unknown : SpeakerLabel
    data class Named(val name: String) : SpeakerLabel
    data class Numbered(val number: Int) : SpeakerLabel
    data class Raw(val label: String) : SpeakerLabel
}
