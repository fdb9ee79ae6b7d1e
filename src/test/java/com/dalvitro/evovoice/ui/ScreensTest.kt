/*
 * Renders each screen composable from a fixed UI model and checks the text it shows and the
 * callbacks its buttons fire. Every callback appends to calls, which is fresh for each test
 * because JUnit builds a new instance per test method, and each test ends by comparing that list
 * in click order. Most expected strings are the English resource texts, so the tests pin the copy
 * as well as the layout, while everyKeyLookedUpByNameIsAString checks that each copy key resolves
 * to a string resource.
 */
package com.dalvitro.evovoice.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.dalvitro.evovoice.connection.ConnectionLabel
import com.dalvitro.evovoice.connection.ConnectionCopy
import com.dalvitro.evovoice.feedback.FeedbackCopy
import com.dalvitro.evovoice.requirements.RequirementsCopy
import com.dalvitro.evovoice.auth.AuthProfile
import com.dalvitro.evovoice.session.FormState
import com.dalvitro.evovoice.session.HomeModel
import com.dalvitro.evovoice.session.MicPermission
import com.dalvitro.evovoice.session.SessionState
import com.dalvitro.evovoice.session.UiCopy
import com.dalvitro.evovoice.update.InstallState
import com.dalvitro.evovoice.update.UpdateBanner
import com.dalvitro.evovoice.update.UpdateCheck
import com.dalvitro.evovoice.update.UpdateCopy
import com.dalvitro.evovoice.update.UpdateState
import com.dalvitro.evovoice.feedback.FeedbackKind
import com.dalvitro.evovoice.licenses.LicenseEntry
import com.dalvitro.evovoice.notice.InboxState
import com.dalvitro.evovoice.notice.Notice
import com.dalvitro.evovoice.notice.NoticeCopy
import com.dalvitro.evovoice.notice.NoticeState
import com.dalvitro.evovoice.notice.PreparingStage
import com.dalvitro.evovoice.notice.RecordingItem
import com.dalvitro.evovoice.notice.Segment
import com.dalvitro.evovoice.notice.Transcript
import com.dalvitro.evovoice.notice.TranscriptState
import com.dalvitro.evovoice.notice.RecordingListState
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Wrapped by the chain below so ComponentActivity is registered before launch.
     */
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withComponentActivity(compose)

    /**
     * Collects callback arguments and labels in the order they fire.
     */
    private val calls = mutableListOf<Any>()

    /**
     * Tapping Organization then Sign in yields one entry, LoginRealm.ORG, ahead of the footer
     * links; the error text in the model is shown as given.
     */
    @Test
    fun loginChoosesARealmAndOpensTheFooterLinks() {
        val ui = LoginUi("Evo Voice", organizationLogin = true, devBuild = false, busy = false, error = "Sign-in was cancelled.",
            errorWarning = true, versionName = "0.0.1-dev.513", privacyAvailable = true)
        compose.setContent { LoginScreen(ui, { calls += it }, { calls += "version" }, { calls += "privacy" }) }
        compose.onNodeWithText("Sign-in was cancelled.").assertExists()
        compose.onNodeWithText("Organization").performClick()
        compose.onNodeWithText("Sign in").performClick()
        compose.onNodeWithText("Version 0.0.1-dev.513").performClick()
        compose.onNodeWithText("Privacy policy").performClick()
        assertEquals(listOf(LoginRealm.ORG, "version", "privacy"), calls)
    }

    /**
     * The notice key pending_stillWaiting resolves to its string.
     */
    @Test
    fun accountPendingRechecksAndSignsOut() {
        compose.setContent { AccountPendingScreen(AccountPendingUi(notice = "pending_stillWaiting"), { calls += "recheck" }, { calls += "out" }) }
        compose.onNodeWithText("Waiting for approval").assertExists()
        compose.onNodeWithText("Still waiting for approval.").assertExists()
        compose.onNodeWithText("Check again").performClick()
        compose.onNodeWithText("Sign out").performClick()
        assertEquals(listOf("recheck", "out"), calls)
    }

    /**
     * checking = true disables Check again.
     */
    @Test
    fun recheckIsOffWhileAChecksRuns() {
        compose.setContent { AccountPendingScreen(AccountPendingUi(checking = true), {}, {}) }
        compose.onNodeWithText("Check again").assertIsNotEnabled()
    }

    /**
     * 65.0 s shows as 1 min 5 s. Delete first opens a confirmation, and the remove callback fires
     * only when that dialog's Delete is pressed.
     */
    @Test
    fun recordingsPlayAndDeleteAfterConfirm() {
        val item = RecordingItem("r1", "talk.m4a", "done", null, null, 65.0)
        val ui = RecordingsUi(RecordingListState.SUCCESS, listOf(item), false, true, ZoneId.of("UTC"), localIds = setOf("r1"))
        compose.setContent { RecordingsScreen(ui, {}, {}, {}, { calls += "play $it" }, { calls += "remove $it" }, { calls += "project $it" }) }
        compose.onNodeWithText("1 min 5 s").assertExists()
        compose.onNodeWithText("Some recordings could not be loaded.").assertExists()
        compose.onNodeWithContentDescription("Play, talk.m4a").performClick()
        compose.onNodeWithContentDescription("Delete, talk.m4a").performClick()
        compose.onNodeWithText("Delete this recording and its transcript from the server?").assertExists()
        compose.onNodeWithText("Delete").performClick()
        compose.onNodeWithText("Request project").performClick()
        assertEquals(listOf("play r1", "remove r1", "project r1"), calls)
    }

    /**
     * Only four callbacks are passed here, so the later ones take defaults; EMPTY shows the
     * no-recordings text.
     */
    @Test
    fun recordingsEmptyState() {
        compose.setContent { RecordingsScreen(RecordingsUi(RecordingListState.EMPTY, emptyList(), false, false, ZoneId.of("UTC")), {}, {}, {}, {}) }
        compose.onNodeWithText("No recordings").assertExists()
    }

    /**
     * resultKey feedback_offline shows the offline message, and Send starts disabled in this
     * model. The kind and message callbacks receive the FeedbackKind and the typed text.
     */
    @Test
    fun feedbackKindTextAndSend() {
        compose.setContent {
            FeedbackScreen(FeedbackUi(resultKey = "feedback_offline"), {}, { calls += it }, { calls += it }, { calls += "send" })
        }
        compose.onNodeWithText("You are offline. Try again when connected.").assertExists()
        compose.onNodeWithText("Send").assertIsNotEnabled()
        compose.onNodeWithText("Improvement").performClick()
        compose.onNodeWithText("Message").performTextInput("crash")
        assertEquals(listOf(FeedbackKind.IMPROVEMENT, "crash"), calls)
    }

    /**
     * Name and version share one line; each licence name is its own text.
     */
    @Test
    fun licencesListFailureAndBack() {
        compose.setContent { LicensesScreen(listOf(LicenseEntry("androidx.compose.ui:ui", "1.7.6", listOf("Apache-2.0")))) { calls += "back" } }
        compose.onNodeWithText("androidx.compose.ui:ui 1.7.6").assertExists()
        compose.onNodeWithText("Apache-2.0").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        assertEquals(listOf("back"), calls)
    }

    /**
     * An empty list shows the could-not-load message.
     */
    @Test
    fun licencesThatCouldNotBeRead() {
        compose.setContent { LicensesScreen(emptyList()) {} }
        compose.onNodeWithText("The licence list could not be loaded.").assertExists()
    }

    /**
     * Agree stays disabled until the checkbox text is clicked.
     */
    @Test
    fun consentAgreeWaitsForTheTick() {
        compose.setContent { ConsentTermsDialog({ calls += "agree" }, { calls += "cancel" }) }
        compose.onNodeWithText("Agree").assertIsNotEnabled()
        compose.onNodeWithText("I have read these terms and agree to them.").performScrollTo().performClick()
        compose.onNodeWithText("Agree").assertIsEnabled().performClick()
        compose.onNodeWithText("Cancel").performClick()
        assertEquals(listOf("agree", "cancel"), calls)
    }

    /**
     * Both bars share one setContent; the nav bar passes the tapped Tab.
     */
    @Test
    fun tabBarAndConnectionBar() {
        compose.setContent {
            AppNavBar(Tab.HOME) { calls += it }
            ConnectionStatusBar(ConnectionLabel.OFFLINE)
        }
        compose.onNodeWithText("Offline").assertExists()
        compose.onNodeWithText("Settings").performClick()
        compose.onNodeWithText("Recordings").performClick()
        assertEquals(listOf(Tab.SETTINGS, Tab.LIST), calls)
    }

    /**
     * Keeps every key that getIdentifier returns 0 for; comparing against an empty list makes a
     * failure print the missing keys.
     */
    @Test
    fun everyKeyLookedUpByNameIsAString() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val keys = UiCopy.ALL_KEYS + FeedbackCopy.ALL_KEYS + ConnectionCopy.ALL_KEYS + AccountPendingCopy.ALL_KEYS +
            SettingsCopy.ALL_KEYS + LoginInfoCopy.ALL_KEYS + UpdateCopy.ALL_KEYS + NoticeCopy.ALL_KEYS + RequirementsCopy.ALL_KEYS + LoginChip.entries.map { it.copyKey }
        assertEquals(emptyList<String>(), keys.filter { app.resources.getIdentifier(it, "string", app.packageName) == 0 })
    }

    /**
     * Now is 1_000_000 ms and notice a is 120_000 ms older, so it reads 2 min ago; the mark-all
     * key with count 3 gives the banner. Opening a passes the Notice itself, dismissing b passes
     * its id, and mark-all fires only after its confirmation.
     */
    @Test
    fun inboxOpensDismissesAndMarksAll() {
        val a = Notice("r1", "a.m4a", "failed", "decode_error", NoticeState.UNREAD, 1_000_000L - 120_000L)
        val b = Notice("r2", "b.m4a", "done", null, NoticeState.READ, null)
        val ui = InboxUi(InboxState.SUCCESS, listOf(a), listOf(b), "notices_markAll_done", 3, false, true, false, 1_000_000L, ZoneId.of("UTC"))
        compose.setContent { InboxScreen(ui, {}, {}, { calls += it }, {}, { calls += it }, {}, { calls += "markAll" }) }
        compose.onNodeWithText("3 notices marked as read.").assertExists()
        compose.onNodeWithText("2 min ago").assertExists()
        compose.onNodeWithText("a.m4a").performClick()
        compose.onNodeWithContentDescription("Dismiss, b.m4a").performClick()
        compose.onNodeWithContentDescription("Mark all as read").performClick()
        compose.onNodeWithText("This cannot be undone.").assertExists()
        compose.onNodeWithText("Mark all as read").performClick()
        assertEquals(listOf(a, "r2", "markAll"), calls)
    }

    /**
     * With its second argument true the screen also shows the refresh-failed line.
     */
    @Test
    fun preparingRefreshesAndOpensNotices() {
        compose.setContent { PreparingScreen(PreparingStage.WAITING_LONG, true, {}, { calls += "refresh" }, { calls += "notices" }) }
        compose.onNodeWithText("Long recordings take more time.").assertExists()
        compose.onNodeWithText("Could not refresh. Try again.").assertExists()
        compose.onNodeWithText("Refresh").performClick()
        compose.onNodeWithText("Open notices").performClick()
        assertEquals(listOf("refresh", "notices"), calls)
    }

    /**
     * The raw code decode_error is shown as its message.
     */
    @Test
    fun failedShowsTheReasonAndPicksAnother() {
        compose.setContent { FailedScreen("a.m4a", "decode_error", {}, { calls += "another" }) }
        compose.onNodeWithText("The audio could not be decoded.").assertExists()
        compose.onNodeWithText("Choose another file").performClick()
        assertEquals(listOf("another"), calls)
    }

    /**
     * Duration 65.0 s with 2 speakers gives 2 speakers · 1 min 5 s; SPEAKER_2 shows its saved
     * name, SPEAKER_1 its default label, and the segment at 62.0 s shows 01:02. Tapping a speaker
     * passes the raw label.
     */
    @Test
    fun transcriptShowsSpeakersAndReachesItsActions() {
        val t = Transcript("en", 65.0, 2, listOf(Segment(0.0, 1.0, "SPEAKER_1", "Hello"), Segment(62.0, 63.0, "SPEAKER_2", "Bye")))
        val ui = TranscriptUi(TranscriptState.SUCCESS, "a.m4a", t, mapOf("SPEAKER_2" to "Ann"), false, null)
        compose.setContent { TranscriptScreen(ui, {}, { calls += "copy" }, {}, { calls += it }, { calls += "req" }, { calls += "project" }) }
        compose.onNodeWithText("2 speakers · 1 min 5 s").assertExists()
        compose.onNodeWithText("Ann").assertExists()
        compose.onNodeWithText("01:02").assertExists()
        compose.onNodeWithText("Speaker 1").performClick()
        compose.onNodeWithText("Copy").performClick()
        compose.onNodeWithText("Requirements").performClick()
        compose.onNodeWithText("Request project").performClick()
        assertEquals(listOf("SPEAKER_1", "copy", "req", "project"), calls)
    }

    /**
     * Retry fires the callback passed third.
     */
    @Test
    fun transcriptErrorOffersRetry() {
        compose.setContent { TranscriptScreen(TranscriptUi(TranscriptState.ERROR, "a.m4a", null, emptyMap(), false, null), {}, {}, { calls += "retry" }, {}, {}, {}) }
        compose.onNodeWithText("The transcript could not be loaded.").assertExists()
        compose.onNodeWithText("Retry").performClick()
        assertEquals(listOf("retry"), calls)
    }

    /**
     * Renaming SPEAKER_1 to the name held by SPEAKER_2 shows the duplicate error and disables
     * Save; a distinct name saves, and Clear submits an empty string. The true flag shows the
     * save-failed text.
     */
    @Test
    fun speakerNameRefusesADuplicateThenSaves() {
        compose.setContent { SpeakerNameDialog("SPEAKER_1", mapOf("SPEAKER_1" to "Bob", "SPEAKER_2" to "Ann"), true, { calls += it }, {}) }
        compose.onNodeWithText("The name could not be saved.").assertExists()
        compose.onNodeWithText("Bob").performTextReplacement("Ann")
        compose.onNodeWithText("Another speaker already has this name.").assertExists()
        compose.onNodeWithText("Save").assertIsNotEnabled()
        compose.onNodeWithText("Ann").performTextReplacement("Cy")
        compose.onNodeWithText("Save").performClick()
        compose.onNodeWithText("Clear").performClick()
        assertEquals(listOf("Cy", ""), calls)
    }

    /**
     * With the mic DENIED there is no Record button, only the allow prompt; the unread count 2
     * appears in the notices button's description, and the update banner offers install and later.
     */
    @Test
    fun homeWithTheMicDeniedOffersAllowFileNoticesAndTheBanner() {
        compose.setContent {
            HomeScreen(HomeModel(MicPermission.DENIED), { calls += "start" }, { calls += "file" }, { calls += "allow" }, {}, "2", 2,
                { calls += "notices" }, UpdateBanner.Available("1.2"), { calls += "install" }, { calls += "later" })
        }
        compose.onNodeWithText("Evo Voice needs the microphone to record.").assertExists()
        compose.onNodeWithText("Record").assertDoesNotExist()
        compose.onNodeWithText("Version 1.2 is available.").assertExists()
        compose.onNodeWithText("Allow microphone").performClick()
        compose.onNodeWithText("Upload a file").performClick()
        compose.onNodeWithContentDescription("Notices, 2 unread").performClick()
        compose.onNodeWithText("Download and install").performClick()
        compose.onNodeWithText("Later").performClick()
        assertEquals(listOf("allow", "file", "notices", "install", "later"), calls)
    }

    /**
     * With the mic GRANTED, Record and Live session both show; onLive is passed by name.
     */
    @Test
    fun homeStartsRecordingAndLive() {
        compose.setContent { HomeScreen(HomeModel(MicPermission.GRANTED), { calls += "start" }, {}, {}, {}, null, 0, {}, onLive = { calls += "live" }) }
        compose.onNodeWithText("Record").performClick()
        compose.onNodeWithText("Live session").performClick()
        assertEquals(listOf("start", "live"), calls)
    }

    /**
     * 125 s shows as 02:05.
     */
    @Test
    fun recordingShowsTheTimerAndStops() {
        compose.setContent { RecordingScreen(SessionUi(SessionState.RECORDING, 125, null, null), { calls += "back" }, { calls += "stop" }, {}, {}) }
        compose.onNodeWithText("02:05").assertExists()
        compose.onNodeWithContentDescription("Stop and send").performClick()
        compose.onNodeWithContentDescription("Back").performClick()
        assertEquals(listOf("stop", "back"), calls)
    }

    /**
     * FAILED shows the message from the model and a Record again button.
     */
    @Test
    fun failedRecordingOffersAnotherGo() {
        compose.setContent { RecordingScreen(SessionUi(SessionState.FAILED, 0, null, "The audio could not be decoded."), {}, {}, { calls += "again" }, {}) }
        compose.onNodeWithText("The audio could not be decoded.").assertExists()
        compose.onNodeWithText("Record again").performClick()
        assertEquals(listOf("again"), calls)
    }

    /**
     * More speakers fires the callback passed third, Upload the one passed fifth.
     */
    @Test
    fun fileConfirmStepsAndUploadsThenAccepted() {
        val form = FormUi(FormState.EDITING, true, "2", null, false, true, true, true)
        compose.setContent { FileConfirmScreen("a.m4a · 1.0MB", form, {}, {}, { calls += "up" }, {}, { calls += "upload" }, {}) }
        compose.onNodeWithText("a.m4a · 1.0MB").assertExists()
        compose.onNodeWithContentDescription("More speakers").performClick()
        compose.onNodeWithText("Upload").performClick()
        assertEquals(listOf("up", "upload"), calls)
    }

    /**
     * The count 3 is shown as Speakers: 3.
     */
    @Test
    fun acceptedShowsTheSpeakersAndOpensNotices() {
        compose.setContent { AcceptedScreen("a.m4a · 1.0MB", 3, {}, { calls += "notices" }, {}) }
        compose.onNodeWithText("Speakers: 3").assertExists()
        compose.onNodeWithText("Notices").performClick()
        assertEquals(listOf("notices"), calls)
    }

    /**
     * 1_572_864 bytes is 1.5 × 1_048_576, shown as 1.5 MB. Withdraw consent asks first, and its
     * callback fires on the dialog's Withdraw.
     */
    @Test
    fun settingsShowsVersionAndReachesItsEntries() {
        val ui = SettingsUi("0.0.1-dev.513", 513, true, UpdateCheck(UpdateState.UP_TO_DATE), InstallState.Idle, localCount = 2,
            localBytes = 1_572_864, accountProfile = AuthProfile.PERSONAL, consentGiven = true, feedbackVisible = true, privacyVisible = true)
        compose.setContent {
            SettingsScreen(ui, {}, { calls += "check" }, {}, {}, {}, {}, {}, {}, onWithdrawConsent = { calls += "withdraw" },
                onOpenFeedback = { calls += "feedback" }, onOpenLicenses = { calls += "licences" })
        }
        compose.onNodeWithText("Version 0.0.1-dev.513").assertExists()
        compose.onNodeWithText("Build 513").assertExists()
        compose.onNodeWithText("2 local copies, 1.5 MB").assertExists()
        compose.onNodeWithText("Withdraw consent").performScrollTo().performClick()
        compose.onNodeWithText("Withdraw").performClick()
        compose.onNodeWithText("Check for updates").performScrollTo().performClick()
        compose.onNodeWithText("Send feedback").performScrollTo().performClick()
        compose.onNodeWithText("Open-source licences").performScrollTo().performClick()
        assertEquals(listOf("withdraw", "check", "feedback", "licences"), calls)
    }

    /**
     * A NETWORK install failure shows the no-connection message next to the install button.
     */
    @Test
    fun loginInfoShowsTheVersionAndInstalls() {
        compose.setContent {
            LoginInfoScreen("0.0.1-dev.513", 513, true, true, UpdateCheck(UpdateState.NEWER_AVAILABLE), InstallState.Failed(com.dalvitro.evovoice.update.UpdateFailure.NETWORK),
                { calls += "back" }, {}, { calls += "install" }, {})
        }
        compose.onNodeWithText("Build 513").assertExists()
        compose.onNodeWithText("Download failed: No connection.").assertExists()
        compose.onNodeWithText("Download and install").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Back").performClick()
        assertEquals(listOf("install", "back"), calls)
    }

    /**
     * The fake player sits at 5_000 of 65_000 ms, shown as 00:05 / 01:05.
     */
    @Test
    fun playerTogglesAndRemovesAfterConfirm() {
        val control = object : PlayerControl {
            override var isPlaying = false
            override fun positionMs() = 5_000
            override fun durationMs() = 65_000
            override val failed = false
            override fun toggle() { calls += "toggle" }
            override fun seekTo(ms: Int) {}
            override fun pause() {}
        }
        compose.mainClock.autoAdvance = false
        compose.setContent { PlayerScreen("a.m4a", control, {}, { calls += "remove" }) }
        compose.onNodeWithText("00:05 / 01:05").assertExists()
        compose.onNodeWithContentDescription("Play").performClick()
        compose.onNodeWithText("Remove local copy").performClick()
        // Frames no longer advance on their own, so one frame is run for the confirm dialog to
        // appear before its Remove is pressed.
        compose.mainClock.advanceTimeByFrame()
        compose.onNodeWithText("Remove").performClick()
        assertEquals(listOf("toggle", "remove"), calls)
    }
}
