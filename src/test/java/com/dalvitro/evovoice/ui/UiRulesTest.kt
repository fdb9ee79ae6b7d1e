/*
 * Pins the pure UI decision helpers for login chips, microphone permission, file and timer text,
 * session restore, privacy links, the account-pending notice and the login info panel. Each helper
 * is called with fixed inputs and its result compared to a literal. The tests run under plain
 * JUnit without Robolectric, and each one builds its own inputs inline, so no state passes between
 * tests.
 */
package com.dalvitro.evovoice.ui

import com.dalvitro.evovoice.auth.AuthProfile
import com.dalvitro.evovoice.auth.PendingRecheck
import com.dalvitro.evovoice.session.MicPermission
import com.dalvitro.evovoice.update.InstallState
import com.dalvitro.evovoice.update.UpdateCheck
import com.dalvitro.evovoice.update.UpdateFailure
import com.dalvitro.evovoice.update.UpdateState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UiRulesTest {
    @Test
    fun loginChipsSelectionAndProfile() {
        // With organization login and dev build both off, only the personal chip is offered. With
        // both on, all three chips appear in the order personal, org, dev.
        assertEquals(listOf(LoginChip.PERSONAL), LoginRules.chips(organizationLogin = false, devBuild = false))
        assertEquals(listOf(LoginChip.PERSONAL, LoginChip.ORG, LoginChip.DEV), LoginRules.chips(true, true))
        // selectable takes a chip and a flag. In these cases ORG with true is selectable, while
        // DEV with true and PERSONAL with false are not.
        assertTrue(LoginRules.selectable(LoginChip.ORG, true))
        assertFalse(LoginRules.selectable(LoginChip.DEV, true))
        assertFalse(LoginRules.selectable(LoginChip.PERSONAL, false))
        assertEquals(AuthProfile.ORGANIZATION, LoginRules.profileFor(LoginRealm.ORG, true))
        // A leftover ORG choice never yields the organization profile once it is off.
        assertEquals(AuthProfile.PERSONAL, LoginRules.profileFor(LoginRealm.ORG, false))
    }

    @Test
    fun micPermissionStates() {
        // A granted permission gives GRANTED. When it is not granted, never having asked gives
        // NOT_DETERMINED, having asked with a rationale to show gives DENIED, and having asked
        // with no rationale gives BLOCKED.
        assertEquals(MicPermission.GRANTED, micPermissionFor(granted = true, alreadyAsked = false, shouldShowRationale = false))
        assertEquals(MicPermission.NOT_DETERMINED, micPermissionFor(false, false, false))
        assertEquals(MicPermission.DENIED, micPermissionFor(false, true, true))
        assertEquals(MicPermission.BLOCKED, micPermissionFor(false, true, false))
    }

    @Test
    fun fileLineAndTimerText() {
        // Size is shown in mebibytes with one decimal and joined to the name by a middle dot.
        // 5_242_880 bytes is 5 × 1_048_576, so 5.0MB, and 524_288 is half of 1_048_576, so 0.5MB.
        assertEquals("talk.m4a · 5.0MB", fileSummaryLine("talk.m4a", 5_242_880))
        assertEquals("a · 0.5MB", fileSummaryLine("a", 524_288))
        // Seconds become zero-padded minutes:seconds, so 125 is 2 min 5 s and gives 02:05. Minutes
        // are not capped at 59, so 6000 s gives 100:00, and a negative count shows as 00:00.
        assertEquals("02:05", formatTimer(125))
        assertEquals("100:00", formatTimer(6000))
        assertEquals("00:00", formatTimer(-3))
    }

    @Test
    fun restoreRetryPrivacyAndStatus() {
        // A failed restore is put down to an unreachable server only when signed out and a refresh
        // token existed and was kept. If the token was dropped, the server is not blamed.
        assertTrue(restoreFailedBecauseServerUnreachable(signedIn = false, hadRefreshToken = true, refreshTokenKept = true))
        assertFalse(restoreFailedBecauseServerUnreachable(false, true, false))
        // The first profile is used when present, and the second is the fallback when the first is
        // null.
        assertEquals(AuthProfile.PERSONAL, loginRetryProfile(AuthProfile.PERSONAL, AuthProfile.ORGANIZATION))
        assertEquals(AuthProfile.ORGANIZATION, loginRetryProfile(null, AuthProfile.ORGANIZATION))
        // For the organization profile, or a null profile whose personal link is blank, the
        // organization link is returned trimmed. A personal profile whose link is plain http gives
        // null rather than falling back to the organization link.
        assertEquals("https://org", PrivacyLink.pick(AuthProfile.ORGANIZATION, "https://p", " https://org "))
        assertEquals("https://org", PrivacyLink.pick(null, " ", "https://org"))
        assertNull(PrivacyLink.pick(AuthProfile.PERSONAL, "http://p", "https://org"))
        // Only the exact lowercase status maps to a key with the status_ prefix; a differently
        // cased status gives null.
        assertEquals("status_done", recordingStatusKey("done"))
        assertNull(recordingStatusKey("Done"))
    }

    @Test
    fun accountPendingRules() {
        // The pending screen shows only when signed in and pending, and stays hidden while a
        // restore is running.
        assertTrue(accountPendingVisible(restoring = false, signedIn = true, pending = true))
        assertFalse(accountPendingVisible(restoring = true, signedIn = true, pending = true))
        // STILL_PENDING and SERVER_UNREACHABLE each map to a notice key, while ENTER has no
        // notice.
        assertEquals("pending_stillWaiting", pendingNoticeKey(PendingRecheck.STILL_PENDING))
        assertEquals("login_error_unavailable", pendingNoticeKey(PendingRecheck.SERVER_UNREACHABLE))
        assertNull(pendingNoticeKey(PendingRecheck.ENTER))
        // Recheck is disabled while a check is in flight. A default AccountPendingUi is not
        // checking, so recheck is enabled.
        assertFalse(pendingRecheckEnabled(AccountPendingUi(checking = true)))
        assertTrue(pendingRecheckEnabled(AccountPendingUi()))
    }

    @Test
    fun loginInfoPanelAndItsUpdateRow() {
        // The info panel shows when it is open, signed out and not restoring. Once signed in, it
        // neither consumes Back nor stays open.
        assertTrue(loginInfoVisible(open = true, restoring = false, signedIn = false))
        assertFalse(loginInfoVisible(open = true, restoring = true, signedIn = false))
        assertFalse(loginInfoConsumesBack(open = true, signedIn = true))
        assertFalse(loginInfoOpenAfterSignIn(open = true, signedIn = true))
        val newer = UpdateCheck(UpdateState.NEWER_AVAILABLE)
        // The update row is hidden when its first flag is off, even with a newer version known. A
        // null check shows CHECKING, and an up-to-date check shows UP_TO_DATE.
        assertEquals(LoginUpdateView.HIDDEN, loginUpdateView(false, newer, true, InstallState.Idle))
        assertEquals(LoginUpdateView.CHECKING, loginUpdateView(true, null, true, InstallState.Idle))
        assertEquals(LoginUpdateView.UP_TO_DATE, loginUpdateView(true, UpdateCheck(UpdateState.UP_TO_DATE), true, InstallState.Idle))
        // With a newer version, a false third flag gives AVAILABLE_OPEN even mid-download. With
        // true, the install state picks DOWNLOADING, INSTALL_FAILED or AVAILABLE_INSTALL.
        assertEquals(LoginUpdateView.AVAILABLE_OPEN, loginUpdateView(true, newer, false, InstallState.Downloading))
        assertEquals(LoginUpdateView.DOWNLOADING, loginUpdateView(true, newer, true, InstallState.Downloading))
        assertEquals(LoginUpdateView.INSTALL_FAILED, loginUpdateView(true, newer, true, InstallState.Failed(UpdateFailure.NETWORK)))
        assertEquals(LoginUpdateView.AVAILABLE_INSTALL, loginUpdateView(true, newer, true, InstallState.Idle))
        // Each failure maps to its message key plus a flag, which is true for a network failure
        // and false for a launch failure.
        assertEquals(LoginInstallFailure("update_error_network", true), loginInstallFailure(UpdateFailure.NETWORK))
        assertEquals(LoginInstallFailure("update_error_launch", false), loginInstallFailure(UpdateFailure.LAUNCH))
        // The version and build values pass through unchanged, each beside its own label key.
        assertEquals(LoginVersionLines("settings_version", "0.0.1-dev.513", "settings_build", 513), loginVersionLines("0.0.1-dev.513", 513))
        // loginInfoUpdate keeps the first check when present, even over an unknown second one, and
        // falls back to the second when the first is null.
        assertEquals(newer, loginInfoUpdate(newer, UpdateCheck.unknown()))
        assertEquals(newer, loginInfoUpdate(null, newer))
    }
}
