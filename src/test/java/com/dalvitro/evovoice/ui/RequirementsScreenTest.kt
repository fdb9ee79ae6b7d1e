/*
 * Builds a RequirementsController over stub requirement sets and a finished 3 s recording, shows
 * RequirementsScreen for it and checks that tapping an evidence line plays the recording at that
 * line's offset. The controller posts its work to the main looper and reads time from clock, so
 * the test moves clock and the Compose main clock forward together.
 */
package com.dalvitro.evovoice.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.dalvitro.evovoice.VoiceKit
import com.dalvitro.evovoice.requirements.LiveRequirementSetsSource
import com.dalvitro.evovoice.requirements.RequirementsController
import com.dalvitro.evovoice.stubs.StubRequirements
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The screen drives the controller's polls itself and plays an item's evidence through its play callback. */
@RunWith(RobolectricTestRunner::class)
class RequirementsScreenTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withComponentActivity(compose)

    @Test fun pollsAndPlaysEvidence() {
        // Registers the requirement stubs before any request reaches the server.
        val caller = VoiceKit.caller().also { StubRequirements.register() }
        val rec = VoiceKit.finished(caller, VoiceKit.wav(File(Files.createTempDirectory("req").toFile(), "take.wav"), 3.0))
        var clock = 0L
        val main = Handler(Looper.getMainLooper())
        // Only rec is accepted by the predicate; controller work is posted to the main looper and
        // time is read from clock.
        val c = RequirementsController({ LiveRequirementSetsSource { caller } }, { _, _ -> emptyMap() }, { it == rec },
            { main.post(it) }, {}, nowMs = { clock })
        var played: Pair<String, Double>? = null
        compose.setContent { RequirementsScreen(c, {}, { id, sec -> played = id to sec }) }
        c.open(rec)
        c.createSet("Shop")
        // Waits first for the controller's posted work, then for the recomposition it triggers.
        c.awaitIdle()
        compose.waitForIdle()
        // The analysis finishes only through the screen's own ticks.
        clock += 5_000
        compose.mainClock.advanceTimeBy(1_100)
        c.awaitIdle()
        // The evidence line can lie below the fold, so the scrollable container is scrolled to it
        // first.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("[00:01]"))
        compose.onNodeWithText("[00:01]").performClick()
        assertEquals(rec to 1.0, played) // the second segment of the 3 s file
    }
}
