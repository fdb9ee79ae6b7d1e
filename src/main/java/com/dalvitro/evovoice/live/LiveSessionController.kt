/*
 * Runs one Live Mode session as a state machine that the caller advances by calling tick(),
 * alongside the start, stop, recover and leave calls. start() opens a server session and starts
 * the recorder. While recording, each tick hands newly produced segments to the LiveQueue, checks
 * the time and segment limits, pumps uploads behind a retryAt backoff gate and polls the
 * transcript. stop(), a reached limit or a fatal upload error moves the session to FINISHING,
 * where finishStep drains the queue until the server confirms. onEnded then clears the resume data
 * and starts summary polling. recover() rebuilds a leftover session through api.status and either
 * ends it directly or resumes sending. All state is held in private fields that reset() zeroes,
 * and ui() reads them into a snapshot.
 */
package com.dalvitro.evovoice.live

import com.dalvitro.evovoice.connection.ReconnectBackoff
import com.dalvitro.evovoice.session.PollSchedule
import java.util.TreeMap

/**
 * Live Mode のふるまい中枢。録音／アップロード／finish リトライ／リカバリ／要約取得を、
 * 時計・乱数・API を注入した純 Kotlin で駆動し、tick 呼び出しで進める。
 *
 * フェーズ（[LivePhase]）:
 *  IDLE（未開始・離脱後）→ STARTING（開始呼び出し中）→ RECORDING（収録＋送信）→
 *  FINISHING（収録を止め、サーバ finish 確認まで）→ FINISHED（文字起こし／要約を見せる終着）。
 *  RECOVERING（残ったセッションをサーバへ問い合わせ中）、START_FAILED（開始が断られた）。
 */
class LiveSessionController(
    private val api: LiveApi,
    private val recorder: LiveRecorder,
    private val resume: LiveResume,
    /** 開始時に送る同意版の供給元。 */
    private val consentVersion: () -> Int? = { null },
    /** サーバが同意の取り下げを返したら呼ばれる。 */
    private val onConsentWithdrawn: () -> Unit = {},
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val summarySchedule: PollSchedule = PollSchedule(),
    private val random: () -> Double = ReconnectBackoff::clockFraction,
) {
    // Readable from outside but changed only inside this class. reset() never touches it, so every
    // caller sets it explicitly.
    var phase: LivePhase = LivePhase.IDLE
        private set

    private var session: LiveSession? = null
    private var queue: LiveQueue? = null
    private var startedAt = 0L
    // Elapsed time shown once recording has stopped. beginFinish sets it from the clock, and
    // recovery estimates it from the segment count.
    private var frozenElapsedMs = 0L
    // ui() shows startNotice in START_FAILED, otherwise linkNotice if one is set, otherwise
    // endNotice.
    private var linkNotice = LiveNotice.NONE
    private var endNotice = LiveNotice.NONE
    private var startNotice = LiveNotice.NONE
    // Keeps the limit shown as REACHED after the phase leaves RECORDING, because ui() only
    // computes the limit while running.
    private var limitReached = false

    /** 次に試みていい時刻。Long.MAX_VALUE なら自動では試さない。 */
    private var retryAt = 0L
    // Index of consecutive failures for upload, finish and recovery backoff. It returns to 0 on a
    // successful pump and when a phase begins.
    private var attempts = 0
    // Start retries keep their own index. start() zeroes it, but timed retries call open()
    // directly, so their delays keep growing.
    private var startAttempts = 0
    private var pollAt = 0L
    // Last recorder segment count passed to the queue. A value of -1 makes the next syncMade
    // notify the queue whatever the count is.
    private var madeSaved = -1
    private var ended: LiveEnd? = null
    private var recoverInfo: LiveResume.Info? = null

    // Keyed by segmentIndex, so values stay in ascending order. A later poll overwrites an entry
    // with the same index.
    private val segments = TreeMap<Int, LiveSegment>()
    private var summaryStatus = SummaryStatus.NONE
    private var summary: LiveSummary? = null
    private var summaryLongWait = false

    /**
     * 開く。成功は収録中へ、断りは START_FAILED（WAITING なら時限リトライ、それ以外は据え置き）。
     */
    fun start() {
        startAttempts = 0
        open()
    }

    private fun open() {
        // Ignores the call while a session is starting, running or finishing.
        if (phase != LivePhase.IDLE && phase != LivePhase.START_FAILED) return
        reset()
        phase = LivePhase.STARTING
        // The consent version may be null, which is also the default supplier's result.
        when (val opened = api.start(consentVersion())) {
            is LiveResult.Err -> {
                failStart(LiveNotice.of(opened.error))
                // 同意の取り下げは呼び手へ知らせる。
                if (opened.error == LiveError.CONSENT_WITHDRAWN) onConsentWithdrawn()
            }
            is LiveResult.Ok -> {
                val newSession = opened.value
                session = newSession
                startedAt = clock()
                // The new queue is notified once right away. madeSaved is then set to the current
                // count, so recordingTick notifies it again only when the count changes.
                queue = LiveQueue(api, newSession, recorder.source, resume, startedAt, clock).also { q ->
                    q.onSegmentProduced()
                }
                madeSaved = recorder.source.count
                // When the recorder fails, the server session is ended with 0 segments and every
                // local trace is dropped before reporting RECORDER.
                if (!recorder.start(newSession.chunkSeconds)) {
                    // 収録できないなら、始めたセッションは終えて片づける。
                    api.end(newSession.sessionId, 0)
                    resume.clear()
                    recorder.cleanup()
                    session = null
                    queue = null
                    failStart(LiveNotice.RECORDER)
                    return
                }
                startAttempts = 0
                phase = LivePhase.RECORDING
                // The first transcript poll happens POLL_MILLIS after the start.
                pollAt = startedAt + POLL_MILLIS
            }
        }
    }

    private fun failStart(notice: LiveNotice) {
        startNotice = notice
        phase = LivePhase.START_FAILED
        // Only WAITING schedules a timed retry. The post-increment makes the first retry use index
        // 0. Every other notice waits for the user to call start().
        retryAt = if (notice == LiveNotice.WAITING) clock() + backoff(startAttempts++) else WAIT_FOR_USER
    }

    /**
     * 心拍。時限リトライの発火・上限判定・アップロード駆動・文字起こしポーリング・要約取得を
     * フェーズに応じて進める。
     */
    fun tick() {
        when (phase) {
            LivePhase.RECORDING -> recordingTick()
            LivePhase.FINISHING -> {
                // finishStep may reach FINISHED, so the transcript poll below checks the phase
                // again.
                if (clock() >= retryAt) finishStep()
                // 送信の合間でも文字起こしを追い続ける。
                if (phase == LivePhase.FINISHING) pollTranscriptIfDue()
            }
            LivePhase.RECOVERING -> if (clock() >= retryAt) recoverStep()
            LivePhase.FINISHED -> summaryTick()
            // The retry goes through open() rather than start(), so startAttempts is preserved.
            LivePhase.START_FAILED -> if (startNotice == LiveNotice.WAITING && clock() >= retryAt) open()
            else -> Unit
        }
    }

    private fun recordingTick() {
        val q = queue ?: return
        val now = clock()
        // Runs before the failure check so the queue still learns about segments recorded just
        // before the failure.
        syncMade(q)
        // 録音が失敗したなら無録音で居座らず終了処理へ。
        if (recorder.failed) {
            beginFinish(LiveNotice.RECORDER)
            return
        }
        val remaining = LiveLimits.remainingMillis(startedAt, session?.expiresAt, now)
        // The limit depends on both the remaining time and the number of segments made.
        if (LiveLimits.state(remaining, recorder.source.count) == LiveLimits.State.REACHED) {
            limitReached = true
            beginFinish(LiveNotice.NONE)
            return
        }
        // When retryAt is WAIT_FOR_USER (Long.MAX_VALUE), this test is never true, so uploads stay
        // paused until reconnectNow or a phase change.
        if (now >= retryAt) uploadStep(q, now)
        // uploadStep may have moved the phase to FINISHING.
        if (phase == LivePhase.RECORDING) pollTranscriptIfDue()
    }

    private fun syncMade(q: LiveQueue) {
        val count = recorder.source.count
        // Notifies once per observed change, however many segments were added. For example, a jump
        // from 3 to 5 produces a single call.
        if (count != madeSaved) {
            q.onSegmentProduced()
            madeSaved = count
        }
    }

    private fun uploadStep(q: LiveQueue, now: Long) {
        when (val r = q.pump()) {
            is LiveRunResult.Halted -> onUploadHalted(r.error, now)
            else -> {
                linkNotice = LiveNotice.NONE
                attempts = 0
            }
        }
    }

    private fun onUploadHalted(error: LiveError, now: Long) {
        linkNotice = LiveNotice.of(error)
        when (error) {
            LiveError.CONSENT_WITHDRAWN -> {
                // 取り下げを知らせ、終了処理へ進む。
                onConsentWithdrawn()
                beginFinish(LiveNotice.CONSENT_WITHDRAWN)
            }
            LiveError.EXPIRED -> beginFinish(LiveNotice.EXPIRED)
            // 401 は長めに据え置いてから再試行する。
            LiveError.UNAUTHORIZED -> retryAt = now + UNAUTHORIZED_RETRY_MILLIS
            else -> if (error.retryable) retryAt = now + backoff() else retryAt = WAIT_FOR_USER
        }
    }

    // Post-increment: the first failure uses index 0, the next uses index 1, and so on.
    private fun backoff(): Long = backoff(attempts++)

    private fun backoff(retryIndex: Int): Long =
        ReconnectBackoff.delayMillis(retryIndex, random)

    private fun pollTranscriptIfDue() {
        val now = clock()
        if (now < pollAt) return
        pollAt = now + POLL_MILLIS
        pollTranscript()
    }

    private fun pollTranscript() {
        val id = session?.sessionId ?: return
        // 先頭から確定済みが連続する最後の番号より後を取りに行く。
        var after = -1
        // Stops at the first gap or non-final entry. For example, with 0 and 1 final and 2
        // tentative, after is 1. If entry 0 is missing or tentative, after stays -1 and null is
        // sent to ask from the start.
        while (segments[after + 1]?.final == true) after++
        when (val got = api.transcript(id, if (after >= 0) after else null)) {
            is LiveResult.Ok -> got.value.forEach { segments[it.segmentIndex] = it }
            is LiveResult.Err -> Unit // 失敗は次のポーリングに任せる。
        }
    }

    /**
     * 停止（完了させる）。収録を止め、サーバの finish 確認へ進む。
     */
    fun stop() {
        beginFinish(LiveNotice.NONE)
    }

    private fun beginFinish(notice: LiveNotice) {
        // Only acts in RECORDING, so repeated stops or a limit hit after stop() do nothing.
        if (phase != LivePhase.RECORDING) return
        recorder.stop()
        frozenElapsedMs = clock() - startedAt
        // After recorder.stop(), the last segments are handed to the queue before the final drain.
        queue?.let { syncMade(it) }
        endNotice = notice
        linkNotice = LiveNotice.NONE
        // Clearing the gate makes the immediate finishStep and the next tick run without waiting
        // on an old backoff.
        retryAt = 0L
        attempts = 0
        phase = LivePhase.FINISHING
        finishStep()
    }

    /**
     * 残りを送り finish を確認する。期限切れ・同意取り下げで止まった場合は end を直接呼ぶ。
     */
    private fun finishStep() {
        val q = queue ?: return
        val id = session?.sessionId ?: return
        val now = clock()
        // Caught leaves retryAt unchanged, so the next tick past that time tries again.
        when (val r = q.finish()) {
            is LiveRunResult.Ended -> onEnded(q.ended)
            is LiveRunResult.Caught -> Unit
            is LiveRunResult.Halted -> {
                when (r.error) {
                    LiveError.EXPIRED, LiveError.CONSENT_WITHDRAWN -> {
                        // Skips the callback when the upload path already reported the withdrawal
                        // through beginFinish.
                        if (r.error == LiveError.CONSENT_WITHDRAWN && endNotice != LiveNotice.CONSENT_WITHDRAWN) {
                            onConsentWithdrawn()
                        }
                        // Keeps an earlier reason, such as EXPIRED from the upload path, instead
                        // of overwriting it.
                        if (endNotice == LiveNotice.NONE) endNotice = LiveNotice.of(r.error)
                        // The local recorder count is sent as the segment count when ending
                        // directly.
                        when (val endResult = api.end(id, recorder.source.count)) {
                            is LiveResult.Err -> onFinishHalted(endResult.error, now)
                            is LiveResult.Ok -> onEnded(endResult.value)
                        }
                    }
                    else -> onFinishHalted(r.error, now)
                }
            }
        }
    }

    private fun onFinishHalted(error: LiveError, now: Long) {
        linkNotice = LiveNotice.of(error)
        // 401 は upload 経路と同じく長めに据え置いて再試行する。
        retryAt = when {
            error == LiveError.UNAUTHORIZED -> now + UNAUTHORIZED_RETRY_MILLIS
            error.retryable -> now + backoff()
            else -> WAIT_FOR_USER
        }
    }

    private fun onEnded(end: LiveEnd?) {
        val now = clock()
        val id = session?.sessionId
        ended = end
        // The phase becomes FINISHED before the final poll. pollTranscript only needs the session
        // id, which is kept.
        phase = LivePhase.FINISHED
        linkNotice = LiveNotice.NONE
        resume.clear()
        recorder.cleanup()
        // 最後の文字起こしをこの場でも拾う。
        if (id != null) pollTranscript()
        // A null end leaves the status at NONE, so no summary fetch is ever scheduled.
        summaryStatus = end?.summaryStatus ?: SummaryStatus.NONE
        if (summaryStatus != SummaryStatus.NONE) summarySchedule.start(now)
    }

    private fun summaryTick() {
        if (!needsSummaryFetch()) return
        val now = clock()
        // Once set, the long-wait flag stays until refreshSummary clears it.
        if (summarySchedule.isLongStay(now)) summaryLongWait = true
        if (!summarySchedule.due(now)) return
        fetchSummary()
    }

    // Fetching stops once a body is stored or the status is FAILED or NONE.
    private fun needsSummaryFetch(): Boolean =
        (summaryStatus == SummaryStatus.PENDING || summaryStatus == SummaryStatus.DONE) && summary == null

    private fun fetchSummary() {
        val id = session?.sessionId ?: return
        when (val got = api.summary(id)) {
            is LiveResult.Ok -> when (got.value.status) {
                // Storing the body makes needsSummaryFetch false, which ends the polling.
                SummaryStatus.DONE -> { summary = got.value; summaryStatus = SummaryStatus.DONE }
                SummaryStatus.FAILED -> summaryStatus = SummaryStatus.FAILED
                SummaryStatus.NONE, SummaryStatus.PENDING -> Unit // まだ pending。次の周でまた聞く。
            }
            is LiveResult.Err -> Unit // 次の周でまた聞く
        }
    }

    /** 要約の取得を手動で再開する。 */
    fun refreshSummary() {
        if (phase != LivePhase.FINISHED) return
        summaryLongWait = false
        // The schedule restarts, but summaryTick still fetches only while needsSummaryFetch holds.
        summarySchedule.start(clock())
    }

    /** バックオフ待ちを即時解除する。自動で試さない状態（Long.MAX_VALUE）は解除しない。 */
    fun reconnectNow() {
        when (phase) {
            // A zero retryAt makes the next tick try at once. A wait set to WAIT_FOR_USER is left
            // as it is.
            LivePhase.RECORDING, LivePhase.FINISHING, LivePhase.RECOVERING ->
                if (retryAt != WAIT_FOR_USER) retryAt = 0L
            LivePhase.START_FAILED -> if (startNotice == LiveNotice.WAITING) retryAt = 0L
            else -> Unit
        }
    }

    /**
     * FINISHING／RECOVERING 中に未送信を諦める。録音・キュー・再開情報を破棄して IDLE へ戻る。
     */
    fun leaveUnsent() {
        if (phase != LivePhase.FINISHING && phase != LivePhase.RECOVERING) return
        discard()
    }

    /**
     * フェーズを問わず録音・キュー・再開情報を破棄して IDLE へ戻る。
     */
    fun abandon() {
        discard()
    }

    /**
     * 収録中のアプリ離脱。録音を止めて IDLE へ戻るが、[discard] と違ってキューと再開情報は消さない。
     */
    fun suspendForExit() {
        if (phase != LivePhase.RECORDING) return
        // Unlike discard, this skips recorder.cleanup and resume.clear, leaving the resume record
        // for a later recover(). reset() still drops the local references.
        recorder.stop()
        queue?.let { syncMade(it) }
        phase = LivePhase.IDLE
        reset()
    }

    private fun discard() {
        // The recorder is stopped before its data is cleaned up.
        recorder.stop()
        recorder.cleanup()
        queue?.clear()
        resume.clear()
        phase = LivePhase.IDLE
        reset()
    }

    // === リカバリ ===

    /**
     * 残っていたセッションを引き取り、サーバの状態を問い合わせる。
     */
    fun recover(info: LiveResume.Info) {
        // Only accepted from IDLE, so it cannot overlap a live session.
        if (phase != LivePhase.IDLE) return
        reset()
        recoverInfo = info
        phase = LivePhase.RECOVERING
        recoverStep()
    }

    private fun recoverStep() {
        val info = recoverInfo ?: return
        val now = clock()
        // 録音側の連番を引き継ぐ。
        recorder.restore(info.nextSeq)
        when (val statusResult = api.status(info.sessionId)) {
            is LiveResult.Err -> when (statusResult.error) {
                LiveError.NOT_AVAILABLE -> {
                    // サーバにないセッションは破棄する。
                    recorder.cleanup()
                    resume.clear()
                    phase = LivePhase.IDLE
                    reset()
                }
                else -> {
                    linkNotice = LiveNotice.of(statusResult.error)
                    retryAt = when {
                        statusResult.error == LiveError.UNAUTHORIZED -> now + UNAUTHORIZED_RETRY_MILLIS
                        statusResult.error.retryable -> now + backoff()
                        else -> WAIT_FOR_USER
                    }
                }
            }
            is LiveResult.Ok -> {
                val status = statusResult.value
                // The status carries no chunk length, so DEFAULT_SEGMENT_SECONDS is used.
                val recovered = LiveSession(info.sessionId, DEFAULT_SEGMENT_SECONDS, status.expiresAt)
                session = recovered
                recoverInfo = null
                linkNotice = LiveNotice.NONE
                // For a session the server already ended, a LiveEnd is built locally. segmentCount
                // falls back to nextSeq when the server gives none.
                if (!status.isLive) {
                    // サーバ側で既に終わっていた。
                    onEnded(
                        LiveEnd(
                            recordingId = info.sessionId,
                            segmentCount = status.segmentCount ?: info.nextSeq,
                            missingSegments = status.missingSegments,
                            summaryStatus = status.summaryStatus,
                        ),
                    )
                } else {
                    // 期限の 4 時間前を開始時刻とみなす。
                    startedAt = status.expiresAt?.minus(LiveLimits.MAX_DURATION_MILLIS) ?: clock()
                    // For example, 12 segments × 10 s × 1000 gives 120,000 ms, so the screen shows
                    // 120 s.
                    frozenElapsedMs = recorder.source.count.toLong() * DEFAULT_SEGMENT_SECONDS * 1000
                    // サーバが連続して受け取った位置から送り直す。
                    queue = LiveQueue(
                        api,
                        recovered,
                        recorder.source,
                        resume,
                        startedAt,
                        clock,
                        status.contiguousReceived.coerceAtMost(info.nextSeq),
                    )
                    // Forces syncMade to notify the new queue even when the count matches.
                    madeSaved = -1
                    syncMade(queue!!)
                    // A recovered live session never returns to RECORDING. It goes straight to
                    // draining and finishing.
                    phase = LivePhase.FINISHING
                    retryAt = 0L
                    attempts = 0
                    finishStep()
                }
            }
        }
    }

    // Builds the screen snapshot from the current fields. The only outside reads are the clock,
    // the recorder count and the queue's uploaded count.
    fun ui(): LiveUi {
        val now = clock()
        val made = recorder.source.count
        val sent = queue?.uploaded ?: 0
        val running = phase == LivePhase.RECORDING
        // Outside RECORDING, remaining is Long.MAX_VALUE and minutesLeft is reported as 0.
        val remaining = if (running) LiveLimits.remainingMillis(startedAt, session?.expiresAt, now) else Long.MAX_VALUE
        val limit = if (running) LiveLimits.state(remaining, made) else LiveLimits.State.OK
        val shown = when {
            phase == LivePhase.START_FAILED -> startNotice
            linkNotice != LiveNotice.NONE -> linkNotice
            else -> endNotice
        }
        // canLeave needs this: leaving is offered only once automatic retries have stopped.
        val stuck = retryAt == WAIT_FOR_USER
        val ending = phase == LivePhase.FINISHED
        return LiveUi(
            phase = phase,
            elapsedSec = ((if (running) now - startedAt else frozenElapsedMs).coerceAtLeast(0) / 1000).toInt(),
            made = made,
            sent = sent,
            pending = (made - sent).coerceAtLeast(0),
            notice = shown,
            limit = if (limitReached) LiveLimits.State.REACHED else limit,
            minutesLeft = if (running) LiveLimits.minutesLeft(remaining) else 0,
            lines = segments.values.filter { it.text.isNotBlank() }.takeLast(RECENT_LINES).map {
                LiveLine(it.segmentIndex, it.text, !ending && it.final.not())
            },
            recordingId = if (ending) session?.sessionId else null,
            missing = ended?.missingSegments?.size ?: 0,
            summary = LiveSummaryUi(
                visible = ending && summaryStatus != SummaryStatus.NONE,
                status = summaryStatus,
                text = summary?.summary?.takeIf { it.isNotBlank() },
                items = summary?.actionItems ?: emptyList(),
                longWait = summaryLongWait,
            ),
            canStop = running,
            canLeave = (phase == LivePhase.FINISHING || phase == LivePhase.RECOVERING) && stuck,
        )
    }

    // Does not touch phase or external resources. Callers set the phase and clean up themselves.
    private fun reset() {
        session = null
        queue = null
        startedAt = 0
        frozenElapsedMs = 0
        linkNotice = LiveNotice.NONE
        endNotice = LiveNotice.NONE
        startNotice = LiveNotice.NONE
        limitReached = false
        retryAt = 0
        attempts = 0
        pollAt = 0
        madeSaved = -1
        ended = null
        recoverInfo = null
        segments.clear()
        summaryStatus = SummaryStatus.NONE
        summary = null
        summaryLongWait = false
    }

    override fun toString(): String = "LiveSessionController($phase)"

    companion object {
        /** 文字起こしのポーリング間隔。 */
        const val POLL_MILLIS = 3_000L

        /** 画面に残す台詞の行数。 */
        const val RECENT_LINES = 8

        /** セグメント長（秒）。 */
        const val DEFAULT_SEGMENT_SECONDS = 10

        /** 401 を受けたときの再試行間隔。 */
        const val UNAUTHORIZED_RETRY_MILLIS = 30_000L

        /**
         * A sentinel for retryAt: clock() >= retryAt is never true, so only user calls or a phase
         * change can unblock it.
         */
        private const val WAIT_FOR_USER = Long.MAX_VALUE
    }
}
