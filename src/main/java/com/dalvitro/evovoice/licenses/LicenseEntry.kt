package com.dalvitro.evovoice.licenses

/** One open-source library as listed in the bundled aboutlibraries data. */
data class LicenseEntry(
    /** Display name, e.g. "androidx.compose.ui:ui". */
    val name: String,
    /** Artifact version, when aboutlibraries provides it. */
    val version: String?,
    /** Licence ids resolved to the aboutlibraries `name`, e.g. "Apache-2.0". */
    val licenses: List<String>,
)
