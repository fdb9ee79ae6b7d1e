/*
 * Drives one recording's transcript screen from a NoticeSource, with the caller passing the
 * current time nowMs into every call. start and refresh reset the enteredAt mark and the poll
 * schedule, then fetch once. After that, tick fetches again only while the state is PREPARING, the
 * view is visible and the schedule is due, and setVisible fetches once when the view becomes
 * visible again. Each fetch stores a successful result as SUCCESS or EMPTY, or passes the error to
 * onError. onError picks a terminal state, stays in PREPARING, or marks an inline error over
 * content already shown. stage derives the waiting tier from the time since enteredAt and from the
 * schedule's long-stay check.
 */
package com.dalvitro.evovoice.notice

import com.dalvitro.evovoice.connection.isConnectionLoss
import com.dalvitro.evovoice.session.PollSchedule
import com.dalvitro.evovoice.upload.UploadError

/**
 * Transcript 视图控制器。
 *
 * 转写尚未就绪（`TRANSCRIPT_NOT_READY`）视作**过渡而非故障**（`PREPARING`），
 * 按 [schedule] 到期重试，不展示内联错误。`UNAUTHORIZED` 只置 [unauthorized]，
 * 其余硬错误进入对应终态或标记内联错误。
 * 等待文案按停留时长分层：`WAITING` → `WAITING_LONG`（超 [waitingLongAfterMs]）→
 * `LONG_STAY`（[schedule] 判定超时）。
 *
 * 设计为 **Compose 无关**：由可注入 [NoticeSource] 驱动，时间由调用方以 `nowMs` 显式传入。
 *
 * [connectionLost] 为 @Volatile，可跨线程读取。
 */
class TranscriptView(
    private val source: NoticeSource,
    val recordingId: String,
    private val schedule: PollSchedule = PollSchedule(),
    /** 预热等待超过该阈值后从等待态升级为 [PreparingStage.WAITING_LONG]。 */
    private val waitingLongAfterMs: Long = 120_000L
) {
    /**
     * Starts as LOADING. It is changed only by refresh, by fetch and by onError.
     */
    var state: TranscriptState = TranscriptState.LOADING
        private set
    var transcript: Transcript? = null
        private set
    var inlineError: Boolean = false
        private set
    var unauthorized: Boolean = false
        private set

    /**
     * 最后一次拉取失败是否为连接断联（由 [isConnectionLoss] 判定）；拉取成功时复位为 false。
     * @Volatile，可跨线程读取。
     */
    @Volatile
    var connectionLost: Boolean = false
        private set

    /** Transcript 当前是否本地可见（[setVisible] 维护）；仅可见时轮询。 */
    var visible: Boolean = true
        private set

    /** 最近一次 [start]/[refresh] 的时刻，驱动 [stage] 等待文案分层。 */
    private var enteredAt = 0L

    /** 预热等待是否已超时（由 [schedule] 判定）。 */
    private fun isLongStay(nowMs: Long): Boolean = schedule.isLongStay(nowMs)

    fun start(nowMs: Long) {
        enteredAt = nowMs
        schedule.start(nowMs) // 启动预热计时并零出首次轮询
        // The result of due is ignored here, because fetch runs right after it anyway.
        schedule.due(nowMs)
        fetch()
    }

    /**
     * 更新本地可见性。转回可见且仍处于 `PREPARING`、未超时（[PreparingStage.LONG_STAY]）时
     * 立即补拉一次；超时后不补拉。
     */
    fun setVisible(value: Boolean, nowMs: Long) {
        // This is true only on a false-to-true change, so repeated calls with true never fetch
        // again.
        val becameVisible = value && !visible
        visible = value
        if (becameVisible && state == TranscriptState.PREPARING && !isLongStay(nowMs)) {
            schedule.due(nowMs)
            fetch()
        }
    }

    /**
     * 派生等待文案分层，供 UI 选用（非等待态时为 `null`）。超时（[PreparingStage.LONG_STAY]）
     * 优先于按停留时长的分层。
     */
    fun stage(nowMs: Long): PreparingStage? =
        when {
            state != TranscriptState.PREPARING -> null
            isLongStay(nowMs) -> PreparingStage.LONG_STAY
            (nowMs - enteredAt) >= waitingLongAfterMs -> PreparingStage.WAITING_LONG
            else -> PreparingStage.WAITING
        }

    /**
     * 轮询闸门：仅在 `PREPARING` 且可见、且 [schedule] 到期时拉取；返回本次是否已拉取。
     */
    fun tick(nowMs: Long): Boolean {
        // Both cheap checks run before due, so a hidden or settled view does not ask the schedule
        // at all.
        if (state != TranscriptState.PREPARING || !visible) return false
        if (!schedule.due(nowMs)) return false
        fetch()
        return true
    }

    fun refresh(nowMs: Long) {
        // The waiting tiers count from this moment. For example, a refresh at 200000 ms with the
        // default 120000 ms threshold shows WAITING_LONG only from 320000 ms.
        enteredAt = nowMs
        schedule.start(nowMs)
        schedule.due(nowMs)
        // 避免「正在生成…」闪烁 —— PREPARING 期间保持；已呈现的转写（SUCCESS）也保持，刷新失败时只标记内联错误。
        if (state != TranscriptState.PREPARING && state != TranscriptState.SUCCESS) state = TranscriptState.LOADING
        fetch()
    }

    private fun fetch() {
        when (val r = source.transcript(recordingId)) {
            is ApiResult.Ok -> {
                val value = r.value
                transcript = value
                inlineError = false
                connectionLost = false // 成功即复位
                // A response with zero segments becomes EMPTY. A later refresh therefore drops it
                // back to LOADING, unlike SUCCESS.
                state = if (value.segments.isEmpty()) TranscriptState.EMPTY else TranscriptState.SUCCESS
            }
            is ApiResult.Err -> {
                // 记录本次失败是否为连接断联。
                connectionLost = isConnectionLoss(r.error)
                // connectionLost is set before onError runs, so it reflects this failure even when
                // the state stays unchanged.
                onError(r.error)
            }
        }
    }

    private fun onError(error: UploadError) {
        when (error) {
            UploadError.UNAUTHORIZED -> {
                // Only the flag changes here. The state, the inline error and the transcript stay
                // as they were.
                unauthorized = true
            }
            UploadError.TRANSCRIPT_NOT_READY -> {
                // 转写尚未就绪 —— 非故障：进入 PREPARING 等待重试，不给内联错误。
                state = TranscriptState.PREPARING
                inlineError = false
            }
            UploadError.NOT_FOUND -> {
                state = TranscriptState.NOT_FOUND
                inlineError = false
            }
            else -> {
                // PREPARING is checked first. A failed retry therefore never leaves the waiting
                // state, even if an older transcript is held.
                if (state == TranscriptState.PREPARING) {
                    // 重试（PREPARING）期间失败：保持过渡态，仅标记内联错误。
                    inlineError = true
                } else if (transcript != null && state == TranscriptState.SUCCESS) {
                    // 已呈现的转写上刷新失败 —— 留在已呈现内容上，仅标记内联错误。
                    inlineError = true
                } else {
                    // 无转写可呈现 —— 进入全屏终态（离线 / 响应过大 / 故障）。
                    state = when (error) {
                        // These two errors get their own terminal states. Every other error falls
                        // through to ERROR.
                        UploadError.OFFLINE -> TranscriptState.OFFLINE
                        UploadError.RESPONSE_TOO_LARGE -> TranscriptState.TOO_LARGE
                        else -> TranscriptState.ERROR
                    }
                }
            }
        }
    }

    override fun toString(): String = "TranscriptView($state)"
}
