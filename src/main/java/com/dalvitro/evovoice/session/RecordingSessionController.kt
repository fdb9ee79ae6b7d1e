/*
 * Runs one voice recording from capture to a server verdict. begin starts the recorder, stop
 * freezes the duration and keeps the audio, and runUpload sends the audio and, once it is queued,
 * starts the poll schedule. After that, tick calls fetch the status until a final stage arrives.
 * Every call checks the shared state field and does nothing outside the stage it expects. An
 * UNAUTHORIZED reply parks the session in SESSION_EXPIRED, and onLoginSucceeded later returns it
 * to the remembered stage.
 */
package com.dalvitro.evovoice.session

import com.dalvitro.evovoice.connection.isConnectionLoss
import com.dalvitro.evovoice.upload.SpeakerCountInput
import com.dalvitro.evovoice.upload.UploadError
import com.dalvitro.evovoice.upload.UploadOutcome
import com.dalvitro.evovoice.upload.UploadRequest

class RecordingSessionController(
    private val recorder: Recorder,
    private val uploader: Uploader,
    private val statusSource: StatusSource,
    private val schedule: PollSchedule = PollSchedule(),
) {
    var state: SessionState = SessionState.RECORDING
        private set
    var recordingId: String? = null
        private set
    var error: UploadError? = null
        private set
    var errorCode: String? = null
        private set
    /** Признак длительного ожидания статуса. */
    var longStay: Boolean = false
        private set
    /** Ошибка связи во время загрузки. */
    @Volatile
    var awaitingConnection: Boolean = false
        private set
    /** Экран сессии видим: при скрытом экране тики не опрашивают статус. */
    var visible: Boolean = true

    private var audio: RecordedAudio? = null
    private var recordStartedAt: Long = 0L
    /** Снапшот длительности записи на момент остановки. */
    private var frozenElapsedSec: Int = 0
    /** Куда вернуться после успешного re-login на SESSION_EXPIRED. */
    private var resumeState: SessionState = SessionState.QUEUED

    /**
     * Resets every per-session field, then starts the recorder. If start returns false, the
     * session lands in ERROR with UNKNOWN and recordStartedAt keeps its old value.
     */
    fun begin(nowMs: Long) {
        clear()
        if (!recorder.start()) {
            state = SessionState.ERROR
            error = UploadError.UNKNOWN
            return
        }
        state = SessionState.RECORDING
        recordStartedAt = nowMs
    }

    /**
     * Counts whole seconds, truncated: a start at 1000 ms read at 4500 ms gives 3. Outside
     * RECORDING it returns the value frozen by stop.
     */
    fun elapsedSec(nowMs: Long): Int =
        if (state == SessionState.RECORDING) ((nowMs - recordStartedAt) / 1000).toInt()
        else frozenElapsedSec

    fun stop(nowMs: Long) {
        if (state != SessionState.RECORDING) return
        // Frozen before recorder.stop is checked, so the figure survives even when the session
        // then falls into ERROR.
        frozenElapsedSec = ((nowMs - recordStartedAt) / 1000).toInt()
        val recorded = recorder.stop()
        if (recorded == null) {
            state = SessionState.ERROR
            error = UploadError.UNKNOWN
            return
        }
        audio = recorded
        state = SessionState.UPLOADING
    }

    /**
     * Needs both kept audio and UPLOADING. The audio stays after a failed attempt, so the same
     * call can be repeated after a connection loss or a re-login.
     */
    fun runUpload(nowMs: Long) {
        val recorded = audio ?: return
        if (state != SessionState.UPLOADING) return
        // A stop of under one second freezes 0, which is sent as a null durationSec.
        val outcome = uploader.upload(
            UploadRequest(
                sourceKey = recorded.sourceKey,
                fileName = recorded.fileName,
                source = recorded.source,
                speakerCount = SpeakerCountInput.Auto,
                contentType = "audio/mp4",
                durationSec = frozenElapsedSec.toDouble().takeIf { it > 0 },
            )
        )
        when (outcome) {
            is UploadOutcome.Queued -> {
                awaitingConnection = false
                recordingId = outcome.recordingId
                state = SessionState.QUEUED
                // Polling starts only here; tick does nothing until recordingId is set.
                schedule.start(nowMs)
            }
            is UploadOutcome.Failed -> {
                // On a connection loss the session stays in UPLOADING with its audio and only
                // raises awaitingConnection, so the caller can call runUpload again.
                awaitingConnection = isConnectionLoss(outcome.error)
                if (awaitingConnection) return // остаёмся в UPLOADING
                // UPLOADING is remembered so that a successful login resumes the upload rather
                // than polling.
                if (outcome.error == UploadError.UNAUTHORIZED) {
                    resumeState = SessionState.UPLOADING
                    state = SessionState.SESSION_EXPIRED
                } else {
                    error = outcome.error
                    state = SessionState.ERROR
                }
            }
        }
    }

    /** Возвращает true, если был запрос статуса. */
    fun tick(nowMs: Long): Boolean {
        // Fetches only when an id exists, the stage is QUEUED or TRANSCRIBING, the screen is
        // visible, no long stay is reported and the schedule says a request is due. Each early
        // exit returns false.
        val id = recordingId ?: return false
        if (state != SessionState.QUEUED && state != SessionState.TRANSCRIBING) return false
        if (!visible) return false
        // Once set, longStay keeps ticks from fetching until refresh restarts the schedule.
        if (schedule.isLongStay(nowMs)) { longStay = true; return false }
        if (!schedule.due(nowMs)) return false

        when (val r = statusSource.fetch(id)) {
            is StatusResult.Ok -> applyStatus(r.status)
            is StatusResult.Err -> when (r.error) {
                UploadError.UNAUTHORIZED -> {
                    // The current poll stage is remembered, so onLoginSucceeded returns to it and
                    // restarts the schedule.
                    resumeState = state
                    state = SessionState.SESSION_EXPIRED
                }
                // A missing recording is final, because canRetry stays false for NOT_FOUND.
                UploadError.NOT_FOUND -> { error = UploadError.NOT_FOUND; state = SessionState.ERROR }
                else -> Unit // прочие ошибки — ждём следующего тика
            }
        }
        // Returns true even when the fetch failed with an error that changes nothing.
        return true
    }

    /**
     * Maps the server stage text to a state. An unknown text leaves QUEUED or TRANSCRIBING in
     * place, so the next tick polls again.
     */
    private fun applyStatus(status: RemoteStatus) {
        when (status.status) {
            "queued" -> state = SessionState.QUEUED
            "transcribing" -> state = SessionState.TRANSCRIBING
            "done" -> state = SessionState.DONE
            "failed" -> { state = SessionState.FAILED; errorCode = status.errorCode }
            else -> Unit // неизвестная стадия — не ошибка
        }
    }

    /** Обновить статус немедленно: сбросить longStay и перезапустить расписание опроса. */
    fun refresh(nowMs: Long) {
        if (recordingId == null) return
        longStay = false
        schedule.start(nowMs)
    }

    /**
     * Acts only in SESSION_EXPIRED. The schedule restarts only for poll stages, while a resumed
     * UPLOADING waits for the next runUpload.
     */
    fun onLoginSucceeded(nowMs: Long) {
        if (state != SessionState.SESSION_EXPIRED) return
        state = resumeState
        if (state == SessionState.QUEUED || state == SessionState.TRANSCRIBING) {
            schedule.start(nowMs)
        }
    }

    /**
     * Only RECORDING discards anything: the recorder drops the audio and all fields are reset.
     * Every other stage leaves the session as it is.
     */
    fun back(): BackResult = when (state) {
        SessionState.RECORDING -> { recorder.discard(); clear(); BackResult.DISCARDED_RECORDING }
        SessionState.UPLOADING, SessionState.QUEUED, SessionState.TRANSCRIBING ->
            BackResult.LEFT_SESSION_RUNNING
        else -> BackResult.LEFT_SESSION_FINISHED
    }

    /**
     * FAILED or ERROR qualifies unless the stored error is NOT_FOUND.
     */
    fun canRetry(): Boolean =
        (state == SessionState.FAILED || state == SessionState.ERROR) &&
            error != UploadError.NOT_FOUND

    fun canRecordAgain(): Boolean = canRetry()

    /** Начать новую запись с экрана ошибки, если canRetry. */
    fun retry(nowMs: Long) {
        // Retry does not resend the old audio, because begin clears it and starts a fresh
        // recording.
        if (!canRetry()) return
        begin(nowMs)
    }

    /**
     * Leaves resumeState and recordStartedAt untouched. The RECORDING set here is then confirmed
     * or replaced by begin.
     */
    private fun clear() {
        recordingId = null
        error = null
        errorCode = null
        longStay = false
        awaitingConnection = false
        audio = null
        frozenElapsedSec = 0
        state = SessionState.RECORDING
    }

    /** Никаких транскриптов/имён/аудио/токенов. */
    override fun toString(): String = "RecordingSessionController($state)"
}
