package com.dalvitro.evovoice.ui

/** Presentation model for the sign-in board. */
internal data class LoginUi(
    val appName: String,
    val organizationLogin: Boolean,
    val devBuild: Boolean,
    val busy: Boolean,
    val error: String?,
    val errorWarning: Boolean,
    val versionName: String,
    val privacyAvailable: Boolean,
)
