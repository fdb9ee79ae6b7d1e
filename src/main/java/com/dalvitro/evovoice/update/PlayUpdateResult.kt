package com.dalvitro.evovoice.update

/** Outcome of asking Google Play whether a higher version is installable. */
sealed interface PlayUpdateResult {
    /** A newer version is available on Play. */
    data class Available(val versionCode: Int) : PlayUpdateResult
    /** The installed version is current. */
    data object UpToDate : PlayUpdateResult
    /** The answer is not known — distinct from UpToDate. */
    data object Unknown : PlayUpdateResult
}
