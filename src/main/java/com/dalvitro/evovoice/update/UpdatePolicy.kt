package com.dalvitro.evovoice.update

object UpdatePolicy {
    /** The update surface is shown only for an https channel. */
    fun visible(baseUrl: String?): Boolean = !baseUrl.isNullOrBlank() && baseUrl.startsWith("https://")
}
