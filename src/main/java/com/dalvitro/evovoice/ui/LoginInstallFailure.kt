/*
 * Built by loginInstallFailure from an UpdateFailure: its copy key and download-phase flag.
 */
package com.dalvitro.evovoice.ui

internal data class LoginInstallFailure(val reasonKey: String, val wrappedAsDownloadFailure: Boolean)
