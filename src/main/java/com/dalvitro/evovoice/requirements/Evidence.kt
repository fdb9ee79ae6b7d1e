package com.dalvitro.evovoice.requirements

/**
 * A reference into a recording: which recording, and the position the
 * model emitted (`at`, "MM:SS").
 */
data class Evidence(
    val recordingId: String,
    val at: String,
) {
    /** The [at] position in seconds; null if it is not in "MM:SS" form. */
    val seconds: Double?
        get() = atToSeconds(at)

    override fun toString(): String = "Evidence"

    companion object {
        /**
         * Minutes take one to five digits; seconds must be 00 to 59.
         */
        private val AT = Regex("""([0-9]{1,5}):([0-5][0-9])""")

        fun atToSeconds(at: String): Double? {
            val m = AT.matchEntire(at) ?: return null
            // For example, "12:05" gives 12 * 60 + 5 = 725.0.
            return m.groupValues[1].toLong() * 60.0 + m.groupValues[2].toLong()
        }
    }
}
