package com.dalvitro.evovoice.log

/** The `size_band` log field, to see whether failures concentrate on large files: a closed size
 *  band, never bytes or a name. */
enum class SizeBand(val wire: String) {
    UNDER_1MB("<1MB"),
    MB_1_10("1-10MB"),
    MB_10_50("10-50MB"),
    MB_50_200("50-200MB"),
    OVER_200MB(">200MB"),
    ;

    companion object {
        /**
         * Binary megabytes: 1024 × 1024 = 1,048,576 bytes.
         */
        private const val MB = 1024L * 1024L

        /**
         * Exactly 1 MB lands in 1-10MB, but exactly 200 MB stays in 50-200MB because that bound
         * uses <=. Negative sizes fall into <1MB.
         */
        fun of(bytes: Long): SizeBand = when {
            bytes < 1 * MB -> UNDER_1MB
            bytes < 10 * MB -> MB_1_10
            bytes < 50 * MB -> MB_10_50
            bytes <= 200 * MB -> MB_50_200
            else -> OVER_200MB
        }
    }
}
