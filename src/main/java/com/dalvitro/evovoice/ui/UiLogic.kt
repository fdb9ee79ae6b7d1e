package com.dalvitro.evovoice.ui

import com.dalvitro.evovoice.auth.AuthProfile
import com.dalvitro.evovoice.session.MicPermission
import java.util.Locale

/*
 * Pure decision + format helpers. Only UI/state decisions live here — no Android or
 * Compose dependencies, so unit tests stay on the plain JVM.
 */

/**
 * Map the mic runtime-permission state to the enum the screens render: GRANTED,
 * NOT_DETERMINED (never asked), DENIED (asked, rationale shown, can retry) or
 * BLOCKED (asked, no rationale).
 */
fun micPermissionFor(
    granted: Boolean,
    alreadyAsked: Boolean,
    shouldShowRationale: Boolean,
): MicPermission = when {
    // Granted is checked first, so a granted permission is reported as GRANTED even when
    // alreadyAsked is false.
    granted -> MicPermission.GRANTED
    !alreadyAsked -> MicPermission.NOT_DETERMINED
    // This branch is reached only after a request, so a missing rationale is read as BLOCKED.
    shouldShowRationale -> MicPermission.DENIED
    else -> MicPermission.BLOCKED
}

/**
 * Compact "<name> · <size>MB" label for a file.
 */
fun fileSummaryLine(displayName: String, sizeBytes: Long): String {
    // This divides by 1,048,576 bytes per MB, so 5,242,880 bytes gives 5.0.
    val mb = sizeBytes / 1_048_576.0
    // Locale.ROOT keeps a dot as the decimal separator on every device locale.
    return "%s · %.1fMB".format(Locale.ROOT, displayName, mb)
}

/**
 * MM:SS for the recorder timer, zero padded; a negative value is clamped to 0.
 */
fun formatTimer(totalSeconds: Int): String {
    val clamped = totalSeconds.coerceAtLeast(0)
    // Minutes are not capped, so 125 gives "02:05", 6000 gives "100:00" and -3 gives "00:00".
    return "%02d:%02d".format(Locale.ROOT, clamped / 60, clamped % 60)
}

/**
 * True when the session restore did not sign in although a refresh token existed
 * and was kept.
 */
fun restoreFailedBecauseServerUnreachable(
    signedIn: Boolean,
    hadRefreshToken: Boolean,
    refreshTokenKept: Boolean,
): Boolean = !signedIn && hadRefreshToken && refreshTokenKept

/**
 * Profile a login retry uses: the last chosen one if any, else the stored one.
 */
fun loginRetryProfile(lastChosen: AuthProfile?, stored: AuthProfile?): AuthProfile? =
    lastChosen ?: stored
