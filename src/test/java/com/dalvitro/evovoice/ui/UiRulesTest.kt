package com.dalvitro.evovoice.ui

import com.dalvitro.evovoice.auth.AuthProfile
import com.dalvitro.evovoice.auth.PendingRecheck
import com.dalvitro.evovoice.session.MicPermission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UiRulesTest {
    @Test
    fun loginChipsSelectionAndProfile() {
        assertEquals(listOf(LoginChip.PERSONAL), LoginRules.chips(organizationLogin = false, devBuild = false))
        assertEquals(listOf(LoginChip.PERSONAL, LoginChip.ORG, LoginChip.DEV), LoginRules.chips(true, true))
        assertTrue(LoginRules.selectable(LoginChip.ORG, true))
        assertFalse(LoginRules.selectable(LoginChip.DEV, true))
        assertFalse(LoginRules.selectable(LoginChip.PERSONAL, false))
        assertEquals(AuthProfile.ORGANIZATION, LoginRules.profileFor(LoginRealm.ORG, true))
        // A leftover ORG choice never yields the organization profile once it is off.
        assertEquals(AuthProfile.PERSONAL, LoginRules.profileFor(LoginRealm.ORG, false))
    }

    @Test
    fun micPermissionStates() {
        assertEquals(MicPermission.GRANTED, micPermissionFor(granted = true, alreadyAsked = false, shouldShowRationale = false))
        assertEquals(MicPermission.NOT_DETERMINED, micPermissionFor(false, false, false))
        assertEquals(MicPermission.DENIED, micPermissionFor(false, true, true))
        assertEquals(MicPermission.BLOCKED, micPermissionFor(false, true, false))
    }

    @Test
    fun fileLineAndTimerText() {
        assertEquals("talk.m4a · 5.0MB", fileSummaryLine("talk.m4a", 5_242_880))
        assertEquals("a · 0.5MB", fileSummaryLine("a", 524_288))
        assertEquals("02:05", formatTimer(125))
        assertEquals("100:00", formatTimer(6000))
        assertEquals("00:00", formatTimer(-3))
    }

    @Test
    fun restoreRetryPrivacyAndStatus() {
        assertTrue(restoreFailedBecauseServerUnreachable(signedIn = false, hadRefreshToken = true, refreshTokenKept = true))
        assertFalse(restoreFailedBecauseServerUnreachable(false, true, false))
        assertEquals(AuthProfile.PERSONAL, loginRetryProfile(AuthProfile.PERSONAL, AuthProfile.ORGANIZATION))
        assertEquals(AuthProfile.ORGANIZATION, loginRetryProfile(null, AuthProfile.ORGANIZATION))
        assertEquals("https://org", PrivacyLink.pick(AuthProfile.ORGANIZATION, "https://p", " https://org "))
        assertEquals("https://org", PrivacyLink.pick(null, " ", "https://org"))
        assertNull(PrivacyLink.pick(AuthProfile.PERSONAL, "http://p", "https://org"))
        assertEquals("status_done", recordingStatusKey("done"))
        assertNull(recordingStatusKey("Done"))
    }

    @Test
    fun accountPendingRules() {
        assertTrue(accountPendingVisible(restoring = false, signedIn = true, pending = true))
        assertFalse(accountPendingVisible(restoring = true, signedIn = true, pending = true))
        assertEquals("pending_stillWaiting", pendingNoticeKey(PendingRecheck.STILL_PENDING))
        assertEquals("login_error_unavailable", pendingNoticeKey(PendingRecheck.SERVER_UNREACHABLE))
        assertNull(pendingNoticeKey(PendingRecheck.ENTER))
        assertFalse(pendingRecheckEnabled(AccountPendingUi(checking = true)))
        assertTrue(pendingRecheckEnabled(AccountPendingUi()))
    }
}
