/*
 * Renders LiveScreen from one mutable LiveUi and steps it through the live phases, checking the
 * texts each phase shows and clicking its buttons. Assigning state.value recomposes the same
 * content, so one setContent serves every phase. Each of the six callbacks appends a label to
 * clicks, and the final list checks both which callback each button fires and the order of the
 * clicks. Expected texts come from string resources formatted through s, so they follow the app's
 * copy.
 */
package com.dalvitro.evovoice.ui

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.dalvitro.evovoice.R
import com.dalvitro.evovoice.live.ActionItem
import com.dalvitro.evovoice.live.LiveLimits
import com.dalvitro.evovoice.live.LiveLine
import com.dalvitro.evovoice.live.LiveNotice
import com.dalvitro.evovoice.live.LivePhase
import com.dalvitro.evovoice.live.LiveSummaryUi
import com.dalvitro.evovoice.live.LiveUi
import com.dalvitro.evovoice.live.SummaryStatus
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiveScreenTest {
    /**
     * Not annotated as a rule itself; it runs inside the chain below, after the activity is
     * registered.
     */
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withComponentActivity(compose)
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)

    /**
     * Baseline for each phase: no notice, limit OK, no lines, an empty summary, and canStop and
     * canLeave off, so each step turns on only what it checks. The 75, 3, 1 and 2 surface below as
     * 01:15, progress 1 of 3 and 2 pending.
     */
    private fun ui(phase: LivePhase) = LiveUi(
        phase, 75, 3, 1, 2, LiveNotice.NONE, LiveLimits.State.OK, 0, emptyList(), null, 0,
        LiveSummaryUi(false, SummaryStatus.NONE, null, emptyList(), false), canStop = false, canLeave = false,
    )

    @Test
    fun everyPhaseShowsItsStateAndActions() {
        val clicks = mutableListOf<String>()
        val state = mutableStateOf(ui(LivePhase.STARTING))
        compose.setContent {
            LiveScreen(state.value, { clicks += "leave" }, { clicks += "stop" }, { clicks += "unsent" },
                { clicks += "view" }, { clicks += "refresh" }, { clicks += "restart" })
        }
        compose.onNodeWithText(s(R.string.live_starting)).assertIsDisplayed()

        // NEAR_TIME with minutesLeft 9 shows the time-limit warning; the second line, flagged
        // true, gets the tentative suffix.
        state.value = ui(LivePhase.RECORDING).copy(
            canStop = true, limit = LiveLimits.State.NEAR_TIME, minutesLeft = 9,
            lines = listOf(LiveLine(0, "first words", false), LiveLine(1, "more", true)),
        )
        compose.onNodeWithText(s(R.string.live_inProgress)).assertIsDisplayed()
        // 75 s formatted as mm:ss.
        compose.onNodeWithText("01:15").assertIsDisplayed()
        compose.onNodeWithText(s(R.string.live_progress, 1, 3)).assertIsDisplayed()
        compose.onNodeWithText(s(R.string.live_pending, 2)).assertIsDisplayed()
        compose.onNodeWithText(s(R.string.live_limit_time, 9)).assertIsDisplayed()
        compose.onNodeWithText("more · ${s(R.string.live_transcript_tentative)}").performScrollTo().assertIsDisplayed()
        // Fires the second callback, recorded as stop.
        compose.onNodeWithText(s(R.string.live_stop)).performScrollTo().performClick()

        state.value = ui(LivePhase.FINISHING).copy(canLeave = true, notice = LiveNotice.STORAGE)
        compose.onNodeWithText(s(R.string.live_err_storage)).assertIsDisplayed()
        // In FINISHING the leave-labelled button fires the third callback, recorded as unsent.
        compose.onNodeWithText(s(R.string.live_leave)).performScrollTo().performClick()

        state.value = ui(LivePhase.RECOVERING)
        compose.onNodeWithText(s(R.string.live_recovering)).assertIsDisplayed()

        state.value = ui(LivePhase.FINISHED).copy(
            recordingId = "rec-1", missing = 1,
            summary = LiveSummaryUi(true, SummaryStatus.DONE, "Two topics.", listOf(ActionItem("Send notes", "ann", "2025-01-02")), false),
        )
        compose.onNodeWithText(s(R.string.live_finished_missing, 1)).assertIsDisplayed()
        // Fires view; the summary text and the action item's owner line must then be reachable by
        // scrolling.
        compose.onNodeWithText(s(R.string.live_viewRecording)).performScrollTo().performClick()
        compose.onNodeWithText("Two topics.").performScrollTo().assertIsDisplayed()
        compose.onNodeWithText(s(R.string.live_summary_owner, "ann")).performScrollTo().assertIsDisplayed()
        // In FINISHED the home button fires the first callback, recorded as leave.
        compose.onNodeWithText(s(R.string.live_home)).performScrollTo().performClick()

        // A PENDING summary with its last flag set shows the long-wait text and a refresh button.
        state.value = ui(LivePhase.FINISHED).copy(summary = LiveSummaryUi(true, SummaryStatus.PENDING, null, emptyList(), true))
        compose.onNodeWithText(s(R.string.live_summary_longWait)).performScrollTo().assertIsDisplayed()
        compose.onNodeWithText(s(R.string.live_summary_refresh)).performScrollTo().performClick()

        state.value = ui(LivePhase.START_FAILED).copy(notice = LiveNotice.SESSION_ACTIVE)
        compose.onNodeWithText(s(R.string.live_err_sessionActive)).assertIsDisplayed()
        // Matching on text and click action together picks the clickable home_live node, which
        // fires restart.
        compose.onNode(hasText(s(R.string.home_live)) and hasClickAction()).performScrollTo().performClick()

        state.value = ui(LivePhase.IDLE)
        compose.onNodeWithText(s(R.string.live_home)).performScrollTo().assertIsDisplayed()
        // The IDLE step only checks the home text, so six clicks in all, in this order.
        assertEquals(listOf("stop", "unsent", "view", "leave", "refresh", "restart"), clicks)
    }
}
