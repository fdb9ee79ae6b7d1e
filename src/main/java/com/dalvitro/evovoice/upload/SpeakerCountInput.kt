package com.dalvitro.evovoice.upload

/**
 * Parsed value of the "speaker count" input field. A blank field means [Auto],
 * a whole number in `[MIN]..[MAX]` is a [Value], and anything else (not numeric,
 * decimal, negative, or out of range) is [Invalid].
 */
sealed interface SpeakerCountInput {
    /** No number given: the speaker count is left to auto-detection */
    data object Auto : SpeakerCountInput

    /** A known speaker count */
    data class Value(val count: Int) : SpeakerCountInput

    /** not numeric, decimal, negative, or out of range */
    data object Invalid : SpeakerCountInput

    companion object {
        const val MIN = 1
        const val MAX = 20

        /** Parses the raw field text; null or blank gives [Auto] */
        fun parse(text: String?): SpeakerCountInput {
            // Surrounding spaces are dropped, so "  3 " parses like "3".
            val t = text?.trim().orEmpty()
            if (t.isEmpty()) return Auto
            // digits only
            if (!t.matches(Regex("[0-9]{1,3}"))) return Invalid
            val n = t.toInt()
            return if (n in MIN..MAX) Value(n) else Invalid
        }

        /** count -> input type */
        fun of(count: Int?): SpeakerCountInput = when {
            count == null -> Auto
            // Zero, negatives and counts above MAX map to Invalid and are never clamped.
            count in MIN..MAX -> Value(count)
            else -> Invalid
        }
    }
}
