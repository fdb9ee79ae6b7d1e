package com.dalvitro.evovoice.update

/** The Home screen's update banner. */
sealed interface UpdateBanner {
    data object None : UpdateBanner
    data class Available(val version: String) : UpdateBanner
    data class Ready(val version: String) : UpdateBanner
}
