package com.dalvitro.evovoice.ui

import com.dalvitro.evovoice.update.InstallState
import com.dalvitro.evovoice.update.UpdateCheck
import com.dalvitro.evovoice.update.UpdateCopy
import com.dalvitro.evovoice.update.UpdateFailure
import com.dalvitro.evovoice.update.UpdateState

/** The info panel shows only while it is open, no session is being restored and no one is signed in. */
fun loginInfoVisible(open: Boolean, restoring: Boolean, signedIn: Boolean): Boolean =
    open && !restoring && !signedIn

/**
 * Back closes the panel only while it is open and no one is signed in; the
 * predicate goes false the moment `signedIn` flips.
 */
fun loginInfoConsumesBack(open: Boolean, signedIn: Boolean): Boolean = open && !signedIn

/**
 * Signing in while the panel is open dismisses it.
 */
fun loginInfoOpenAfterSignIn(open: Boolean, signedIn: Boolean): Boolean = open && !signedIn

/**
 * Order matters: HIDDEN beats everything, then a null check shows CHECKING. Install state only
 * counts for a newer version that can be installed.
 */
internal fun loginUpdateView(
    updateVisible: Boolean,
    check: UpdateCheck?,
    canInstall: Boolean,
    install: InstallState
): LoginUpdateView = when {
    !updateVisible -> LoginUpdateView.HIDDEN
    check == null -> LoginUpdateView.CHECKING
    else -> when (check.state) {
        UpdateState.UNKNOWN -> LoginUpdateView.UNKNOWN
        UpdateState.UP_TO_DATE -> LoginUpdateView.UP_TO_DATE
        // Without install ability, a newer version only offers opening, whatever the install state
        // is.
        UpdateState.NEWER_AVAILABLE -> if (!canInstall) {
            LoginUpdateView.AVAILABLE_OPEN
        } else {
            when (install) {
                InstallState.Downloading -> LoginUpdateView.DOWNLOADING
                InstallState.Launched -> LoginUpdateView.LAUNCHED
                is InstallState.Failed -> LoginUpdateView.INSTALL_FAILED
                InstallState.Idle -> LoginUpdateView.AVAILABLE_INSTALL
            }
        }
    }
}

/**
 * The flag records whether UpdateCopy counts the reason as download phase, so it can be shown as a
 * download failure.
 */
internal fun loginInstallFailure(reason: UpdateFailure): LoginInstallFailure =
    LoginInstallFailure(
        reasonKey = UpdateCopy.failureKey(reason),
        wrappedAsDownloadFailure = UpdateCopy.isDownloadPhase(reason)
    )

/**
 * Keys are fixed settings copy keys, and the args fill them. For example, versionCode 42 becomes
 * buildArg 42 under settings_build.
 */
internal fun loginVersionLines(versionName: String, versionCode: Int): LoginVersionLines =
    LoginVersionLines(
        versionKey = "settings_version",
        versionArg = versionName,
        buildKey = "settings_build",
        buildArg = versionCode
    )

/** The settings update check wins once loaded; the check made at start fills in otherwise. */
fun loginInfoUpdate(settings: UpdateCheck?, atStart: UpdateCheck?): UpdateCheck? = settings ?: atStart
