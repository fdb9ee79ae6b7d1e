package com.dalvitro.evovoice.requirements

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/** Recording choice when none is available: always reports the feature as off. */
internal val NoChoiceSource = RecordingChoiceSource { SetResult.Err(SetFailure.FEATURE_OFF) }

/** Permit state with nothing set and every flag off. */
internal val NO_PERMIT = PermitUi(null, null, null, null, false, false, false)

/** Owns the Requirement Assistant screen. Every remote call runs on a single
 *  background worker and a fresh snapshot is published to the main thread
 *  through [runOnUi].
 *
 *      Queued work captures the generation that issued it and rechecks it
 *      before running and again on the main thread before publishing; a
 *      stale completion reaches no snapshot.
 *
 *      `ui` snapshots are rebuilt on the worker before every publish. */
class RequirementsController(
    private val source: () -> RequirementSetsSource,
    private val speakerNames: (recordingId: String, keys: Collection<String>) -> Map<String, String>,
    private val hasLocalCopy: (recordingId: String) -> Boolean,
    private val runOnUi: (Runnable) -> Unit,
    private val onUnauthorized: () -> Unit,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val permitSource: () -> ImplementationPermitSource = { NoPermitSource },
    private val recordingChoices: () -> RecordingChoiceSource = { NoChoiceSource },
) {
    // The only state composition reads. Only open() and close() assign it directly, to null.
    // Everything else arrives through publish() via runOnUi, and only if the generation still
    // matches.
    var ui: RequirementsUi? by mutableStateOf(null)
        private set

    // A single thread keeps the worker-only fields below consistent without locks. An empty task
    // submitted here finishes only after everything queued before it, which reconnect() and
    // awaitIdle() depend on.
    private val worker = Executors.newSingleThreadExecutor()

    // The token of the opened scope. Bumped by open()/close(); queued work and
    // snapshots carrying an older value are dropped. ui stays null until open
    // runs, so detail and list controls cannot render without a fresh
    // snapshot.
    private var generation = 0

    // Mutable state — worker thread only.
    private var view = ReqView.SETS
    private var addRecordingId: String? = null
    private var listState = ListState.LOADING
    private var sets: List<SetSummary> = emptyList()
    private var flow: SetFlow? = null
    private var latestVersion: VersionDetail? = null
    private var notice: String? = null
    private var busy = false
    private var viewedVersion: VersionDetail? = null
    private var picker: PickerUi? = null

    // Permit cycle for the open set (worker-owned). permitKnown is set once a
    // permit read succeeded; while it is unset, a send reads the permits
    // first.
    private var permitKnown = false
    private var lastPermitAt = 0L
    // Starts at 0, so with a wall-clock nowMs the ten-minute window test in permitDue() fails
    // until a forced refresh or a successful send stamps it. No permit poll runs before that.
    private var permitWindowStart = 0L

    // Each call goes through the permitSource factory, so a source swapped after construction
    // takes effect on the next request.
    private val permits = ImplementationPermits(object : ImplementationPermitSource {
        // Resolved through the permitSource factory on every call.
        override fun request(setId: String, version: Int) =
            permitSource().request(setId, version)
        // latestVersion reports 0 for any set other than the open one. A floor is only known while
        // that set's detail is loaded.
        override fun list() = permitSource().list()
        override fun revoke(requestId: String) = permitSource().revoke(requestId)
    }, latestVersion = { setId ->
        // Highest version of the open set, or 0 when another or no set is open.
        flow?.takeIf { it.setId == setId }?.detail?.versions?.maxOfOrNull { it.number } ?: 0
    })

    fun open(recordingId: String?) {
        // The token is captured here and rechecked by every completion; while
        // a load is in flight ui stays null, so no stale state can reach the
        // screen.
        val g = ++generation
        // Cleared at once on the calling thread, so until the worker publishes, back(), tick() and
        // reconnect() find no snapshot and do nothing.
        ui = null
        worker.execute {
            if (g != generation) return@execute
            // The reset runs before addRecordingId is stored, so a pending recording from an
            // earlier open never survives.
            reset()
            addRecordingId = recordingId
            loadList()
            publish(g)
        }
    }

    /** Banner presence, read on the main thread from the published
     *  snapshot. */
    fun connectionLost(): Boolean {
        val u = ui ?: return false
        return u.listState == ListState.OFFLINE || u.listState == ListState.FAILED ||
            u.setState == SetState.OFFLINE || u.setState == SetState.FAILED ||
            u.picker?.state == PickerState.OFFLINE || u.picker?.state == PickerState.FAILED
    }

    /** Reconnect: retries the failed set list, else the failed set detail,
     *  else the failed recording picker.
     *
     *      Blocks the calling thread until the worker finished the retry. */
    fun reconnect() {
        // Each branch reads the published snapshot, not worker fields, so the decision matches
        // what the banner shows.
        val u = ui ?: return
        val refreshList = u.listState == ListState.OFFLINE || u.listState == ListState.FAILED
        val refreshSet = u.setState == SetState.OFFLINE || u.setState == SetState.FAILED
        val refreshPicker = u.picker?.state == PickerState.OFFLINE ||
            u.picker?.state == PickerState.FAILED
        try {
            when {
                refreshList -> worker.submit {
                    refreshListNow()
                }.get()
                refreshSet -> worker.submit {
                    recheckNow()
                }.get()
                refreshPicker -> {
                    // openPicker() queues its own task. The empty submit after it returns only
                    // once that task has run, because the executor runs tasks in order.
                    openPicker()
                    worker.submit { }.get()
                }
            }
        } catch (_: Exception) {
            // Best effort: failures are ignored.
        }
    }

    /** Retries the set list in place; runs on the worker. */
    private fun refreshListNow() {
        // Captured on the worker when the retry runs, not when reconnect() was called.
        val g = generation
        notice = null
        loadList()
        publish(g)
    }

    /** Retries the open set's detail in place; runs on the worker. */
    private fun recheckNow() {
        val g = generation
        notice = null
        flow?.let {
            it.refresh(nowMs())
            syncVersion(it)
            checkAuth(it)
            refreshPermits(force = true)
        }
        publish(g)
    }

    fun close() {
        // Bump before queueing the reset so any in-flight completion is
        // already stale.
        generation++
        ui = null
        // Queued without a generation check. The reset must run even though the generation just
        // changed.
        worker.execute { reset() }
    }

    /** Same as [close]. */
    fun clearAll() {
        close()
    }

    /** Stops the worker thread. */
    fun shutdown() {
        worker.shutdown()
    }

    /** System-back: moves to the previous navigation step and returns true, or
     *  reports false when already at the top-level set list. Reads the current
     *  view from the published snapshot (main thread); the action runs on the
     *  worker and republishes. */
    fun back(): Boolean {
        val u = ui ?: return false
        return when (u.view) {
            ReqView.SETS -> false
            ReqView.VERSIONS -> {
                act {
                    // A version opened in full is closed first. A second back then leaves the
                    // versions view for the items.
                    if (viewedVersion != null) viewedVersion = null else view = ReqView.ITEMS
                }
                true
            }
            else -> {
                // Any view below the set list other than VERSIONS returns straight to the set list
                // and reloads it.
                act { backToSets() }
                true
            }
        }
    }

    // ---- Worker-thread work ---------------------------------------------

    private fun reset() {
        flow = null
        view = ReqView.SETS
        addRecordingId = null
        listState = ListState.LOADING
        sets = emptyList()
        latestVersion = null
        notice = null
        busy = false
        viewedVersion = null
        picker = null
        permitKnown = false
        permits.clear()
    }

    private fun backToSets() {
        flow = null
        latestVersion = null
        viewedVersion = null
        picker = null
        permitKnown = false
        permits.clear()
        view = ReqView.SETS
        addRecordingId = null
        // Reloaded because the list may have changed while the set was open.
        loadList()
    }

    fun refreshList() = act { loadList() }

    private fun loadList() {
        when (val r = source().listSets()) {
            is SetResult.Ok -> {
                sets = r.value
                listState = ListState.READY
            }
            is SetResult.Err -> when (r.failure) {
                SetFailure.UNAUTHORIZED -> unauth()
                // Once the list is READY, a failed reload keeps the shown sets and only sets a
                // notice. Before that, the list state itself turns OFFLINE or FAILED.
                SetFailure.OFFLINE -> if (listState == ListState.READY) {
                    // A failed reload keeps the loaded sets and shows a
                    // notice instead.
                    notice = "requirements_offline"
                } else {
                    listState = ListState.OFFLINE
                }
                else -> if (listState == ListState.READY) {
                    notice = "requirements_error"
                } else {
                    listState = ListState.FAILED
                }
            }
        }
    }

    fun createSet(rawName: String) = mutate {
        val name = rawName.trim()
        // Whitespace-only names are ignored without a request or a notice. The busy flag still
        // flips and two snapshots are published.
        if (name.isEmpty()) return@mutate
        when (val created = source().createSet(name)) {
            is SetResult.Ok -> chooseSetInternal(created.value.id)
            // Failures show their message; only Unauthorized triggers
            // reauthentication.
            is SetResult.Err -> fail(created.failure)
        }
    }

    fun chooseSet(setId: String) = mutate { chooseSetInternal(setId) }

    private fun chooseSetInternal(setId: String) {
        // Without a pending recording, choosing a set just opens it.
        val rid = addRecordingId ?: return openInternal(setId)
        when (val link = source().linkRecording(setId, rid)) {
            // Consume the pending recording before opening the set.
            is SetResult.Ok -> { addRecordingId = null; openInternal(setId) }
            is SetResult.Err -> {
                // The pending recording is already linked: consume it and
                // open the chosen set anyway.
                if (link.failure == SetFailure.ALREADY_LINKED) {
                    // The set opens first, and fail() then sets the already-linked notice on top
                    // of it. For any other failure, addRecordingId stays pending and no set opens.
                    addRecordingId = null
                    openInternal(setId)
                }
                fail(link.failure)
                // No set opened: refresh the set list.
                if (flow == null) loadList()
            }
        }
    }

    fun deleteSet(setId: String) = mutate {
        when (val r = source().deleteSet(setId)) {
            is SetResult.Ok -> loadList()
            is SetResult.Err -> fail(r.failure)
        }
    }

    private fun openInternal(setId: String) {
        // A new SetFlow each time, so nothing from a previously open set carries over.
        val f = SetFlow(source(), setId)
        f.load(nowMs())
        flow = f
        view = ReqView.ITEMS
        latestVersion = null
        viewedVersion = null
        picker = null
        // New set: its first permit action re-reads the server's cycle.
        permitKnown = false
        permits.clear()
        syncVersion(f)
        checkAuth(f)
        // When the load already came back unauthorized, checkAuth() has reported it, so the permit
        // read is skipped rather than triggering a second report.
        if (!f.unauthorized) refreshPermits(force = true)
    }

    fun show(next: ReqView) = act {
        // Only switches between the open set's views; SETS is ignored here.
        if (flow != null && next != ReqView.SETS) {
            view = next
            viewedVersion = null
        }
    }

    /** Manual check: re-probes the loaded set state, then the latest version,
     *  then permits. */
    fun recheck() = act {
        flow?.let {
            it.refresh(nowMs())
            syncVersion(it)
            checkAuth(it)
            refreshPermits(force = true)
        }
    }

    /** Manual refresh of the permits. */
    fun recheckPermit() = act { refreshPermits(force = true) }

    /** Advances the in-flight polls once, on the worker; runs only while a set
     *  is still polling or the permit is active, so a ready set with idle
     *  permits triggers no requests and no publish. Two independent cadences:
     *  the set poll and, while a permit is active, the permit poll bounded by
     *  the 10-minute window — Recheck restarts it. */
    fun tick() {
        val u = ui ?: return
        val pollSet = u.setState == SetState.POLLING
        val pollPermit = u.permit.status == PermitStatus.PENDING ||
            u.permit.status == PermitStatus.PROCESSING
        if (!pollSet && !pollPermit) return
        val g = generation
        worker.execute {
            if (g != generation) return@execute
            val f = flow ?: return@execute
            // Both gates come from the published snapshot. The worker still requires an open flow,
            // so a tick queued before close() or back-to-list does nothing.
            val setChanged = pollSet && tickSet(f)
            val permitChanged = pollPermit && permitDue() && tickPermits(f)
            if (setChanged || permitChanged) publish(g)
        }
    }

    private fun tickSet(f: SetFlow): Boolean {
        val wasStalled = f.stalled
        val fetched = f.tick(nowMs())
        if (fetched) {
            syncVersion(f)
            checkAuth(f)
        }
        // Publishes only on new data or a change in the stalled flag. A quiet poll produces no
        // snapshot.
        return fetched || f.stalled != wasStalled
    }

    private fun tickPermits(f: SetFlow): Boolean {
        val before = permits.view(f.setId)
        refreshPermits(force = false)
        // Publishes only when the permit view for this set differs from before the refresh.
        return permits.view(f.setId) != before
    }

    /** The permit-poll gate: at most every [PERMIT_POLL_MS], and only within
     *  [PERMIT_POLL_MAX_MS] of the window start. */
    private fun permitDue(): Boolean {
        // Example: window started at 0 and the last poll was at 590000. At now = 605000 the
        // interval test passes (15000 >= 15000), but 605000 is not under 600000, so no poll runs.
        val now = nowMs()
        return now - lastPermitAt >= PERMIT_POLL_MS &&
            now - permitWindowStart < PERMIT_POLL_MAX_MS
    }

    /** Pulls fresh permits, stamping the poll clocks, and forwards an
     *  unauthorized result. Bookkeeping only — callers publish. */
    private fun refreshPermits(force: Boolean): PermitOutcome {
        val now = nowMs()
        // Every refresh stamps the interval clock. Only a forced one (open, Recheck, reconnect,
        // first send) restarts the ten-minute window.
        lastPermitAt = now
        if (force) permitWindowStart = now
        val outcome = permits.refresh()
        when (outcome) {
            // Only a successful read marks permits as known. OFFLINE or FAILED leaves the next
            // send to read them again.
            PermitOutcome.OK -> permitKnown = true
            PermitOutcome.UNAUTHORIZED -> unauth()
            else -> {}
        }
        return outcome
    }

    /** Test rendezvous: blocks until queued work finished. */
    internal fun awaitIdle() {
        // Tasks before this one include any republish they queue through runOnUi. Those run later
        // on the main thread and are not awaited here.
        worker.submit { }.get()
    }

    // Item updates reload the set detail once the server accepted them.
    fun confirm(itemId: String) = patch(itemId, ItemPatch.state(ItemState.CONFIRMED))

    // Unconfirm and restore both send the PROPOSED state.
    fun unconfirm(itemId: String) = patch(itemId, ItemPatch.state(ItemState.PROPOSED))

    fun edit(itemId: String, rawText: String) {
        val text = rawText.trim()
        // Blank edits are dropped on the calling thread before anything is queued.
        if (text.isEmpty()) return
        patch(itemId, ItemPatch.content(text))
    }

    fun drop(itemId: String) = patch(itemId, ItemPatch.state(ItemState.DROPPED))

    fun restore(itemId: String) = patch(itemId, ItemPatch.state(ItemState.PROPOSED))

    fun acceptRevision(itemId: String, accept: Boolean) =
        patch(itemId, ItemPatch.acceptRevision(accept))

    private fun patch(itemId: String, change: ItemPatch) = mutate {
        val f = flow ?: return@mutate
        when (val r = source().patchItem(f.setId, itemId, change)) {
            is SetResult.Ok -> reload(f)
            is SetResult.Err -> {
                fail(r.failure)
                // A conflict reloads to show the current state.
                if (r.failure == SetFailure.CONFLICT) reload(f)
            }
        }
    }

    fun retryLink(recordingId: String) = mutate {
        val f = flow ?: return@mutate
        // Unlink first, then link again.
        val src = source()
        when (val del = src.unlinkRecording(f.setId, recordingId)) {
            is SetResult.Ok -> {}
            // NOT_FOUND means nothing was linked, so the re-link below still
            // runs. Any other failure stops here and shows its message.
            is SetResult.Err ->
                if (del.failure != SetFailure.NOT_FOUND) {
                    fail(del.failure)
                    return@mutate
                }
        }
        when (val link = src.linkRecording(f.setId, recordingId)) {
            is SetResult.Ok -> {}
            is SetResult.Err -> fail(link.failure)
        }
        // Reloads even when the link failed, so the screen shows whatever the server now holds.
        reload(f)
    }

    fun fixVersion() = mutate {
        val f = flow ?: return@mutate
        when (val r = source().confirmVersion(f.setId)) {
            is SetResult.Ok -> reload(f)
            // CONFLICT: there was nothing to fix.
            is SetResult.Err ->
                if (r.failure == SetFailure.CONFLICT) notice = "requirements_fix_none"
                else fail(r.failure)
        }
    }

    fun openVersion(number: Int) = mutate {
        val f = flow ?: return@mutate
        when (val r = source().getVersion(f.setId, number, includeDropped = true)) {
            is SetResult.Ok -> viewedVersion = r.value
            is SetResult.Err -> fail(r.failure)
        }
    }

    fun openPicker() {
        val g = generation
        worker.execute {
            if (g != generation) return@execute
            val f = flow ?: return@execute
            notice = null
            picker = PickerUi(PickerState.LOADING, emptyList())
            // The LOADING picker is shown before the blocking load.
            publish(g)
            // With no detail loaded, nothing is excluded and every choice is offered.
            val linked = f.detail?.links?.map { it.recordingId }?.toHashSet()
                ?: emptySet<String>()
            val loaded = recordingChoices().load()
            // closePicker(), back-to-list or a reset during the load leaves picker null, and the
            // result is dropped without a publish.
            if (picker == null) return@execute
            picker = when (loaded) {
                is SetResult.Ok -> {
                    // Recordings not yet linked to this set.
                    val choices = loaded.value.filter { it.recordingId !in linked }
                    PickerUi(
                        if (choices.isEmpty()) PickerState.EMPTY else PickerState.READY,
                        choices,
                    )
                }
                is SetResult.Err -> when (loaded.failure) {
                    SetFailure.UNAUTHORIZED -> {
                        unauth()
                        null
                    }
                    SetFailure.OFFLINE -> PickerUi(PickerState.OFFLINE, emptyList())
                    else -> PickerUi(PickerState.FAILED, emptyList())
                }
            }
            publish(g)
        }
    }

    fun closePicker() = act { picker = null }

    fun addRecording(recordingId: String) = mutate {
        val f = flow ?: return@mutate
        when (val link = source().linkRecording(f.setId, recordingId)) {
            // The only confirmation is the latest detail reloaded below,
            // which shows the added recording link.
            is SetResult.Ok -> picker = null
            is SetResult.Err -> {
                // An already-linked recording still closes the picker. Other failures keep it open
                // for another choice.
                if (link.failure == SetFailure.ALREADY_LINKED) picker = null
                fail(link.failure)
            }
        }
        // Reload after success or failure.
        reload(f)
    }

    /** Requests an implementation permit for the open set. Reads the permits
     *  first while they are unknown for this set; double taps send only one
     *  request. */
    fun grantPermit() {
        // Claimed on the calling thread, before queueing, so a second tap is refused even while
        // the first send is still waiting in the queue.
        if (!sending.compareAndSet(false, true)) return
        val g = generation
        worker.execute {
            try {
                if (g != generation) return@execute
                val f = flow ?: return@execute
                notice = null
                busy = true
                // This snapshot shows busy and sending both true.
                publish(g)
                try {
                    notice = sendPermit(f)
                } finally {
                    busy = false
                }
            } finally {
                // Released on every path, including a stale generation or no open set. Those paths
                // return before the publish below.
                sending.set(false)
            }
            // Runs after the release, so the final snapshot shows sending false together with the
            // send's notice.
            publish(g)
        }
    }

    /** Availability-then-request for one send; returns the notice to show. */
    private fun sendPermit(f: SetFlow): String? {
        if (!permitKnown) {
            val read = refreshPermits(force = true)
            // The read failed: report it, except for Unauthorized, which
            // refreshPermits already handled.
            if (!permitKnown) {
                // Unauthorized was already reported inside refreshPermits(). Every other failed
                // read is narrowed to the offline or generic error notice.
                return if (read == PermitOutcome.UNAUTHORIZED) null
                else permitNotice(
                    if (read == PermitOutcome.OFFLINE) PermitOutcome.OFFLINE else PermitOutcome.FAILED,
                )
            }
        }
        return when (val outcome = permits.grant(f.setId)) {
            PermitOutcome.OK -> {
                // Fresh clocks: the next permit poll waits a full interval
                // and a new polling window starts.
                lastPermitAt = nowMs()
                // The window starts at the same instant as the interval clock, so the first poll
                // after a send comes one full interval later.
                permitWindowStart = lastPermitAt
                permitKnown = true
                "requirements_permit_sent"
            }
            PermitOutcome.CONFLICT -> "requirements_permit_exists"
            else -> permitNotice(outcome)
        }
    }

    fun cancelPermit() = mutate {
        val f = flow ?: return@mutate
        notice = when (val outcome = permits.cancel(f.setId)) {
            PermitOutcome.OK -> null
            PermitOutcome.CONFLICT -> "requirements_permit_tooLate"
            else -> permitNotice(outcome)
        }
    }

    /** One concise message per permit outcome. */
    private fun permitNotice(outcome: PermitOutcome): String? = when (outcome) {
        PermitOutcome.OK -> null
        // Reports the expiry and shows no notice, as fail() does for sets.
        PermitOutcome.UNAUTHORIZED -> {
            unauth()
            null
        }
        PermitOutcome.OFFLINE -> "requirements_offline"
        PermitOutcome.UNAVAILABLE -> "requirements_notFound"
        PermitOutcome.NOT_OWNER -> "requirements_permit_notOwner"
        PermitOutcome.CONFLICT, PermitOutcome.NOT_ALLOWED -> "requirements_conflict"
        PermitOutcome.FAILED -> "requirements_error"
    }

    private fun reload(f: SetFlow) {
        f.refresh(nowMs())
        syncVersion(f)
        checkAuth(f)
    }

    /** Keeps the latest version in hand. Carried over while the server's
     *  latest version is the one already held; fetched (includeDropped=false) only when
     *  it advanced. */
    private fun syncVersion(f: SetFlow) {
        val latest = f.detail?.versions?.maxByOrNull { it.number }
        if (latest == null) {
            latestVersion = null
            return
        }
        // Example: held version 3 and server versions 1, 2, 3 mean no fetch. Once the server lists
        // 4, version 4 is fetched without its full body.
        if (latestVersion?.number == latest.number) return
        when (val r = source().getVersion(f.setId, latest.number, includeDropped = false)) {
            is SetResult.Ok -> latestVersion = r.value
            is SetResult.Err -> {
                // Cleared on failure so the next sync fetches it again instead of keeping an older
                // version.
                latestVersion = null
                if (r.failure == SetFailure.UNAUTHORIZED) unauth()
            }
        }
    }

    private fun fail(failure: SetFailure) {
        notice = when (failure) {
            SetFailure.UNAUTHORIZED -> {
                unauth()
                null
            }
            SetFailure.OFFLINE -> "requirements_offline"
            SetFailure.FEATURE_OFF -> "requirements_featureOff"
            SetFailure.NOT_FOUND -> "requirements_notFound"
            SetFailure.NOT_READY -> "requirements_notReady"
            SetFailure.ALREADY_LINKED -> "requirements_alreadyLinked"
            SetFailure.LINK_LIMIT -> "requirements_linkLimit"
            SetFailure.SET_LIMIT -> "requirements_setLimit"
            SetFailure.INVALID -> "requirements_invalid"
            SetFailure.CONFLICT, SetFailure.NOT_OWNER -> "requirements_conflict"
            SetFailure.SERVER -> "requirements_error"
        }
    }

    // Always posted to the main thread, because callers run on the worker.
    private fun unauth() = runOnUi { onUnauthorized() }

    private fun checkAuth(f: SetFlow) {
        if (f.unauthorized) unauth()
    }

    // ---- Worker scheduling ----------------------------------------------

    private fun mutate(block: () -> Unit) {
        val g = generation
        worker.execute {
            if (g != generation) return@execute
            // Each mutation starts by clearing the previous notice, then publishes busy before the
            // blocking call.
            notice = null
            busy = true
            publish(g)
            try {
                block()
            } finally {
                // Cleared in finally, so a throwing block cannot leave busy set on the worker.
                busy = false
            }
            publish(g)
        }
    }

    // Like mutate() but without the busy snapshot: one publish after the block.
    private fun act(clearNotice: Boolean = true, block: () -> Unit) {
        val g = generation
        worker.execute {
            if (g != generation) return@execute
            if (clearNotice) notice = null
            block()
            publish(g)
        }
    }

    private fun publish(g: Int) {
        val f = flow
        val d = f?.detail
        val items = d?.items ?: emptyList()
        // Resolve speaker names and locally playable recordings here, on the
        // worker, so composition only reads the snapshot.
        val names = HashMap<String, String>()
        val playable = HashSet<String>()
        for (item in items) {
            // Speaker names are looked up against the first evidence's recording only, keyed by
            // item id. Playability covers every evidence.
            val first = item.evidences.firstOrNull()
            val speaker = item.speaker
            if (first != null && speaker != null) {
                speakerNames(first.recordingId, listOf(speaker))[speaker]?.let { names[item.id] = it }
            }
            for (e in item.evidences) if (hasLocalCopy(e.recordingId)) playable.add(e.recordingId)
        }
        val next = RequirementsUi(
            view = view,
            addRecordingId = addRecordingId,
            listState = listState,
            sets = sets,
            setId = f?.setId,
            setName = d?.name,
            setState = f?.state,
            stalled = f?.stalled ?: false,
            inlineError = f?.inlineError ?: false,
            links = d?.links ?: emptyList(),
            items = items,
            versions = d?.versions ?: emptyList(),
            latestVersion = latestVersion,
            names = names,
            playable = playable,
            notice = notice,
            busy = busy,
            permit = if (f != null && d != null) permits.view(f.setId) else NO_PERMIT,
            permitKnown = permitKnown,
            permitSending = sending.get(),
            viewedVersion = viewedVersion,
            picker = picker,
        )
        runOnUi {
            // Re-check on the main thread: a close() that queued ahead bumps
            // generation, so the now-stale snapshot never reaches the screen.
            if (g == generation) ui = next
        }
    }

    // --- Implementation requests ------------------------------------
    //
    // Set while a permit request is queued or in flight, so a second tap sends
    // no second request; read when publishing.
    private val sending = AtomicBoolean(false)

    private companion object {
        /** The permit poll cadence while a permit is active. */
        const val PERMIT_POLL_MS = 15_000L

        /** The active-permit polling window; polling stops when it elapses
         *  and Recheck restarts the window. */
        const val PERMIT_POLL_MAX_MS = 10L * 60 * 1000
    }

    // Fixed text, so logging the controller prints none of its state.
    override fun toString(): String = "RequirementsController"
}
