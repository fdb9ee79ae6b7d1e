/*
 * Buckets an integer count into one of five bands, each carrying the string written to log fields.
 */
package com.dalvitro.evovoice.log

/** Count bands for integer log fields. */
enum class CountBand(val wire: String) {
    ZERO("0"),
    ONE("1"),
    TWO_TO_FIVE("2-5"),
    SIX_TO_TWENTY("6-20"),
    OVER_TWENTY("21+");

    companion object {
        fun of(count: Int): CountBand = when {
            // Negatives also land in ZERO; checks run in order, so 7 reaches 6-20.
            count <= 0 -> ZERO
            count == 1 -> ONE
            count <= 5 -> TWO_TO_FIVE
            count <= 20 -> SIX_TO_TWENTY
            else -> OVER_TWENTY
        }
    }
}
