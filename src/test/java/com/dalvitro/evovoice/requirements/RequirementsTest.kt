/*
 * Drives RequirementsController against StubRequirements through a caller built on StubPatchHttp,
 * moving a fake clock and calling tick() to trigger polls. runOnUi runs inline, and ui() first
 * waits for the controller's background work, so each assertion sees settled state. Tests cover
 * the set list, item review, fixing versions and export, implementation permits, playable evidence
 * and lost connections, stalled polling, item patches with conflicts, and the rule and export
 * helpers on their own.
 */
package com.dalvitro.evovoice.requirements

import com.dalvitro.evovoice.VoiceKit
import com.dalvitro.evovoice.notice.LiveNoticeSource
import com.dalvitro.evovoice.stubs.StubPatchHttp
import com.dalvitro.evovoice.stubs.StubRecordings
import com.dalvitro.evovoice.stubs.StubRequirements
import com.dalvitro.evovoice.upload.VoiceCaller
import java.io.File
import java.nio.file.Files
import java.time.ZoneOffset
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The requirement-set jobs through RequirementsController wired as MainActivity wires it, against StubRequirements. */
@RunWith(RobolectricTestRunner::class)
class RequirementsTest {
    /**
     * Mutable so a test can swap in offline or expired callers. Building it also registers the
     * stub for each test instance.
     */
    private var caller: VoiceCaller? = VoiceKit.caller(StubPatchHttp).also { StubRequirements.register() }
    /**
     * The account of this caller, used to reach its recordings on the stub.
     */
    private val account = VoiceKit.account(caller!!)
    private var clock = 1_000_000L
    private var signedOut = 0
    /**
     * hasLocalCopy is true only for this id, so only it counts as playable.
     */
    private var kept: String? = null

    @After fun reset() { StubRequirements.disabled = false; StubRequirements.conflict = false; StubRequirements.stuck = false }

    /** A done recording of [seconds] on the stand-in; its transcript has one line per 16 KiB. */
    private fun recording(seconds: Double = 3.0): String =
        VoiceKit.finished(caller!!, VoiceKit.wav(File(Files.createTempDirectory("req").toFile(), "take.wav"), seconds))

    /**
     * Every voice is named "Ann".
     */
    private val c = RequirementsController(
        source = { LiveRequirementSetsSource { caller } },
        speakerNames = { _, voices -> voices.associateWith { "Ann" } },
        hasLocalCopy = { it == kept },
        runOnUi = { it.run() },
        onUnauthorized = { signedOut++ },
        nowMs = { clock },
        permitSource = { LivePermitSource { caller } },
        recordingChoices = { LiveRecordingChoices(LiveNoticeSource { caller }) },
    )

    private fun ui(): RequirementsUi { c.awaitIdle(); return c.ui!! }
    private fun item(id: String) = ui().items.first { it.id == id }

    /** A set holding [rec], its analysis polled to the end. */
    private fun readySet(rec: String = recording()): RequirementsUi {
        c.open(rec)
        c.createSet("Shop")
        assertEquals(SetState.POLLING, ui().setState)
        clock += 5_000
        c.tick()
        return ui().also { assertEquals(SetState.READY, it.setState) }
    }

    @Test fun setsListCreateChooseDelete() {
        val rec = recording()
        c.open(rec)
        assertEquals(ListState.READY, ui().listState)
        // The recording the screen was opened with is offered for adding, and back clears it.
        assertEquals(rec, ui().addRecordingId)
        c.createSet("  Shop ")
        assertEquals("Shop", ui().setName)
        assertEquals(listOf(rec), ui().links.map { it.recordingId })
        // back returns true while there is a view to leave, and false on the list itself.
        assertTrue(c.back())
        assertEquals(listOf("Shop" to 1), ui().sets.map { it.name to it.recordingCount })
        assertNull(ui().addRecordingId)
        c.createSet("Spare")
        c.back()
        c.refreshList()
        val spare = ui().sets.first { it.name == "Spare" }.id
        c.chooseSet(spare)
        assertEquals(ReqView.ITEMS to "Spare", ui().view to ui().setName)
        c.back()
        c.deleteSet(spare)
        assertEquals(listOf("Shop"), ui().sets.map { it.name })
        assertFalse(c.back())
    }

    @Test fun followAnalysisReviewItemsRetryAndPick() {
        val rec = recording()
        val ui = readySet(rec)
        val lines = StubRecordings.get(account, rec)!!.lines
        assertEquals(lines, ui.items.map { it.content })
        // A 3 s recording gives three transcript lines, so readySet yields three items.
        val (a, b) = ui.items
        c.confirm(a.id); assertEquals(ItemState.CONFIRMED, item(a.id).state)
        c.unconfirm(a.id); assertEquals(ItemState.PROPOSED, item(a.id).state)
        // Edited content is trimmed.
        c.edit(b.id, "  Offline mode "); assertEquals("Offline mode", item(b.id).content)
        c.drop(b.id); assertEquals(ItemState.DROPPED, item(b.id).state)
        c.restore(b.id); assertEquals(ItemState.PROPOSED, item(b.id).state)
        val revision = a.revision!!.content
        c.acceptRevision(a.id, true)
        assertEquals(ItemState.REVISED to revision, item(a.id).let { it.state to it.content })

        // The picker offers done recordings not yet linked; one without transcript lines fails its analysis.
        val other = recording()
        // With its transcript lines removed, the new recording's analysis fails on the next poll,
        // and retryLink puts it back to PROCESSING.
        StubRecordings.get(account, other)!!.lines = emptyList()
        c.openPicker()
        // The picker leaves out recordings already in the set.
        assertEquals(listOf(other), ui().picker!!.choices.map { it.recordingId })
        c.addRecording(other)
        assertNull(ui().picker)
        clock += 5_000
        c.tick()
        assertEquals(LinkStatus.FAILED, ui().links.first { it.recordingId == other }.status)
        c.retryLink(other)
        assertEquals(LinkStatus.PROCESSING, ui().links.first { it.recordingId == other }.status)
    }

    @Test fun fixBrowseVersionsQuestionsAndExport() {
        val (a, b, third) = readySet().items
        // Fixing with no confirmed or dropped change only shows the none notice. After the
        // changes, version 1 holds a and the still-proposed third, but not the dropped b.
        c.fixVersion()
        assertEquals("requirements_fix_none", ui().notice)
        c.confirm(a.id)
        c.drop(b.id)
        c.fixVersion()
        val latest = ui().latestVersion!!
        assertEquals(1 to listOf(a.id, third.id), latest.number to latest.items.map { it.id })
        c.fixVersion()
        assertEquals("requirements_fix_none", ui().notice)
        c.show(ReqView.VERSIONS)
        c.openVersion(1)
        assertEquals(3, ui().viewedVersion!!.items.size)
        assertTrue(c.back()); assertNull(ui().viewedVersion)
        // The first back closes the opened version, and the second returns from the versions view
        // to items.
        assertTrue(c.back()); assertEquals(ReqView.ITEMS, ui().view)
        c.show(ReqView.QUESTIONS)
        assertEquals(ReqView.QUESTIONS, ui().view)
        assertEquals(listOf(third.id), RequirementsExport.questions(ui().items).map { it.id })
        val text = RequirementsExport.customerText("Shop", latest, LABELS, ZoneOffset.UTC)!!.lines()
        assertEquals(listOf("Session 1", "For Shop"), text.take(2))
        assertEquals(listOf("", "Agreed:", "- ${a.content}"), text.drop(3))
    }

    @Test fun implementationPermitRequestPollCancelRecheck() {
        val a = readySet().items.first()
        c.confirm(a.id)
        c.fixVersion()
        assertTrue(ui().permit.showGrant)
        c.grantPermit()
        assertEquals("requirements_permit_sent", ui().notice)
        assertEquals(PermitStatus.PENDING, ui().permit.status)
        // Cancelling a pending permit shows the grant option again.
        c.cancelPermit()
        assertEquals(PermitStatus.CANCELED to true, ui().permit.let { it.status to it.showGrant })
        c.grantPermit()
        assertEquals(PermitStatus.PENDING, ui().permit.status)
        // Polled every 15 s while pending or processing, within the ten-minute window.
        clock += 14_000; c.tick()
        assertEquals(PermitStatus.PENDING, ui().permit.status)
        clock += 1_000; c.tick()
        assertEquals(PermitStatus.PROCESSING, ui().permit.status)
        clock += 600_000; c.tick()
        assertEquals(PermitStatus.PROCESSING, ui().permit.status)
        c.recheckPermit()
        val done = ui().permit
        assertEquals(PermitStatus.DONE, done.status)
        assertTrue(done.link!!.startsWith("https://api.example/builds/"))
    }

    @Test fun playableEvidenceReconnectAndSignOut() {
        val rec = recording()
        kept = rec
        val first = readySet(rec).items.first()
        assertEquals(setOf(rec), ui().playable)
        assertEquals("Ann", ui().names[first.id])
        assertEquals(0.0, first.evidences.single().seconds!!, 0.0)

        val good = caller
        // Opening offline sets the list to OFFLINE and reports a lost connection. reconnect with
        // the good caller restores READY.
        caller = VoiceKit.offline()
        c.open(null)
        assertEquals(ListState.OFFLINE, ui().listState)
        assertTrue(c.connectionLost())
        caller = good
        c.reconnect()
        assertEquals(ListState.READY, c.ui!!.listState)
        assertFalse(c.connectionLost())

        // An expired session calls onUnauthorized once.
        caller = VoiceKit.expired()
        c.refreshList()
        c.awaitIdle()
        assertEquals(1, signedOut)
    }

    @Test fun setFlowPollsThenStalls() {
        StubRequirements.stuck = true
        c.open(recording())
        c.createSet("Slow")
        assertEquals(SetState.POLLING, ui().setState)
        // 35 ticks of 5 s reach 175 s without stalling. The 36th, at 180 s, marks the set stalled.
        // recheck clears it, and the next poll finds READY.
        repeat(35) { clock += 5_000; c.tick() }
        assertFalse(ui().stalled)
        clock += 5_000; c.tick()
        assertTrue(ui().stalled)
        StubRequirements.stuck = false
        c.recheck()
        assertFalse(ui().stalled)
        clock += 5_000; c.tick()
        assertEquals(SetState.READY, ui().setState)
    }

    @Test fun itemPatchesConflictAndFeatureOff() {
        // Each patch body is a one-field JSON object, and clearing the open question sends null.
        assertEquals("""{"state":"dropped"}""", ItemPatch.state(ItemState.DROPPED).body)
        assertEquals("""{"content":"x"}""", ItemPatch.content("x").body)
        assertEquals("""{"acceptRevision":false}""", ItemPatch.acceptRevision(false).body)
        assertEquals("""{"openQuestion":null}""", ItemPatch.clearOpenQuestion().body)
        val a = readySet().items.first()
        // On a conflict, the notice shows and the item keeps its old state. A blank edit changes
        // nothing.
        StubRequirements.conflict = true
        c.confirm(a.id)
        assertEquals("requirements_conflict" to ItemState.PROPOSED, ui().notice to item(a.id).state)
        c.edit(a.id, "   ")
        assertEquals(ItemState.PROPOSED, item(a.id).state)
        // With the feature off on the server, creating a set shows the featureOff notice.
        StubRequirements.disabled = true
        c.back()
        c.createSet("More")
        assertEquals("requirements_featureOff", ui().notice)
    }

    /**
     * Permit info for version 1 against current version 2: grant again with needsRegrant and no
     * status. The same version still pending: cancel only. Done: the link and neither button. An
     * older canceled one: grant without needsRegrant. Version 0 with no permit: no grant.
     */
    @Test fun permitRules() {
        val old = PermitInfo("r1", "s1", 1, PermitStatus.PENDING, null, null, null)
        PermitRules.view(2, old).let { assertTrue(it.showGrant && it.needsRegrant && it.status == null && !it.showCancel) }
        PermitRules.view(1, old).let { assertTrue(!it.showGrant && it.showCancel && it.status == PermitStatus.PENDING) }
        PermitRules.view(1, old.copy(status = PermitStatus.DONE, resultUrl = "https://x.example/r")).let {
            assertEquals("https://x.example/r", it.link); assertFalse(it.showGrant || it.showCancel)
        }
        PermitRules.view(2, old.copy(status = PermitStatus.CANCELED)).let { assertTrue(it.showGrant && !it.needsRegrant) }
        assertFalse(PermitRules.view(0, null).showGrant)
    }

    @Test fun exportText() {
        fun item(id: String, state: ItemState, at: String?, q: String? = null, speaker: String? = "S1") = ReqItem(
            id, "Text $id", speaker, listOfNotNull(at?.let { Evidence("r", it) }), ItemKind.FEATURE, state, q, null, null,
        )
        val items = listOf(item("a", ItemState.CONFIRMED, "01:05"), item("b", ItemState.DROPPED, null),
            item("c", ItemState.PROPOSED, null, speaker = null), item("d", ItemState.CONFIRMED, "02:00", q = "Which colour?"))
        // Dropped items are left out, a missing time shows "--:--" and a missing speaker uses the
        // speaker label.
        assertEquals("[01:05] S1: Text a (feature, confirmed)\n[--:--] ?: Text c (feature, proposed)\n" +
            "[02:00] S1: Text d (feature, confirmed)", RequirementsExport.itemsText(items, LABELS))
        // A proposed item without an open question is shown through questionLine, and an open
        // question is shown as written. With none of either the text is empty.
        assertEquals("Questions\n[--:--] ?: Q: Text c\n[02:00] S1: Which colour?", RequirementsExport.questionsText(items, LABELS))
        assertEquals("", RequirementsExport.questionsText(items.take(2), LABELS))
        // Dropped items go last, and the others keep their order.
        assertEquals(listOf("a", "c", "d", "b"), RequirementsExport.ordered(items).map { it.id })
        // A version whose items hold no confirmed item, here b dropped and c proposed, has no
        // customer text.
        assertNull(RequirementsExport.customerText("Shop", VersionDetail(1, null, null, items.drop(1).take(2)), LABELS, ZoneOffset.UTC))
        assertEquals(65.0, Evidence("r", "01:05").seconds!!, 0.0)
        // "01:05" is 65 s, and "1:5", lacking two-digit fields, gives null.
        assertNull(Evidence("r", "1:5").seconds)
    }

    private companion object {
        /**
         * The labels use wire names and fixed titles, so the export strings above can be matched
         * exactly.
         */
        val LABELS = ExportLabels(
            kind = { it.wire }, state = { it.wire }, speaker = { it ?: "?" }, questionLine = { "Q: $it" },
            questionsTitle = "Questions", customerTitle = { "Session $it" }, customerName = { "For $it" },
            customerDate = { "On $it" }, customerIntro = "Agreed:",
        )
    }
}
