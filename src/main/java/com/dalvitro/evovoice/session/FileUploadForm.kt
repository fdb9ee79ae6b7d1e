package com.dalvitro.evovoice.session

import com.dalvitro.evovoice.upload.SpeakerCountInput
import com.dalvitro.evovoice.upload.UploadError
import com.dalvitro.evovoice.upload.UploadOutcome

/**
 * 홈의 file upload 입력 상태기계.
 *
 * beginSubmit()/finishSubmit()은 submit()을 쪼갠 것(호출부가 그 사이에서 업로드를 직접 구동).
 * 한 번에 처리할 때는 `uploader`가 업로드를 수행한다.
 */
class FileUploadForm(private val uploader: (SpeakerCountInput) -> UploadOutcome) {
    var state: FormState = FormState.AUTO
        private set

    /** 명시 화자수 입력 토글. on이어도 값이 없으면 재평가 시 EDITING. */
    var toggleOn: Boolean = false
        private set
    var text: String = ""
        private set

    /** 에러 배너의 카탈로그 키. UI가 해석. */
    var bannerKey: String? = null
        private set
    var recordingId: String? = null
        private set

    /** 필드 에러(빨간 테두리). INVALID·REJECTED_400만 — 그 외 사유는 배너로만. */
    val fieldError: Boolean get() = state == FormState.INVALID || state == FormState.REJECTED_400
    val uploadEnabled: Boolean
        get() = state in setOf(FormState.AUTO, FormState.EDITING, FormState.FAILED_GENERIC,
                               FormState.OFFLINE, FormState.REJECTED_QUOTA, FormState.REJECTED_STORAGE)
    val showChooseAnother: Boolean
        get() = state == FormState.REJECTED_FORMAT || state == FormState.REJECTED_TOO_LARGE
    /** 전송 중엔 toggle·입력·stepper를 잠근다. */
    val inputsEnabled: Boolean get() = state != FormState.SUBMITTING

    // ── 입력 ────────────────────────────────────────────────────────────────
    fun setToggle(on: Boolean) {
        // Input is ignored while SUBMITTING, so toggle and text cannot change between beginSubmit
        // and finishSubmit.
        if (!inputsEnabled) return
        toggleOn = on
        if (!on) {
            text = ""
            state = FormState.AUTO
            bannerKey = null
        } else {
            reevaluate()
        }
    }

    fun setText(t: String) {
        if (!inputsEnabled) return
        toggleOn = true
        text = t
        if (text.isEmpty()) {              // 비면 비입력 = auto
            toggleOn = false
            state = FormState.AUTO
            bannerKey = null
            return
        }
        reevaluate()
    }

    /** ＋ / −. 비면 1, 아니면 1..20 범위 내 ±1 클램프(값이 유효하지 않으면 무동작). */
    fun increment() {
        val n = (SpeakerCountInput.parse(text) as? SpeakerCountInput.Value)?.count
        // A blank field starts at 1. A non-blank but invalid value leaves the form unchanged.
        // Otherwise the value is capped at 20, so "20" stays "20" and "5" becomes "6".
        val v = if (text.isBlank()) "1" else (if (n == null) return else (minOf(SpeakerCountInput.MAX, n + 1)).toString())
        setText(v)
    }

    fun decrement() {
        val n = (SpeakerCountInput.parse(text) as? SpeakerCountInput.Value)?.count
        // This mirrors increment with a floor of 1, so "1" stays "1" and "3" becomes "2".
        val v = if (text.isBlank()) "1" else (if (n == null) return else (maxOf(SpeakerCountInput.MIN, n - 1)).toString())
        setText(v)
    }

    private fun reevaluate() {
        bannerKey = null
        val parsed = SpeakerCountInput.parse(if (toggleOn) text else null)
        state = when (parsed) {
            is SpeakerCountInput.Invalid -> FormState.INVALID
            is SpeakerCountInput.Value -> FormState.EDITING
            // An enabled toggle with no value yet stays EDITING rather than AUTO, so the field
            // remains open for input.
            SpeakerCountInput.Auto -> if (toggleOn) FormState.EDITING else FormState.AUTO
        }
    }

    // ── 전송 → 응답 매핑 (UploadOutcome 소비) ────────────────────────────────
    /** 전송 시작 전단: 입력 파싱 + SUBMITTING 진입. 업로드를 호출부가 직접 구동할 때 사용.
     *  비대상이면 null(폼 불변). INVALID면 전송 안 하고 INVALID로 null. 화자수 입력(토글 off면 Auto) 반환. */
    fun beginSubmit(): SpeakerCountInput? {
        // INVALID, SUBMITTING, REJECTED_400 and the choose-another states return null here, and
        // the form is left untouched.
        if (!uploadEnabled) return null
        val speakerInput = if (toggleOn) SpeakerCountInput.parse(text) else SpeakerCountInput.Auto
        if (speakerInput is SpeakerCountInput.Invalid) {   // 클라가 먼저 막는다(INVALID 전송 금지)
            state = FormState.INVALID
            return null
        }
        state = FormState.SUBMITTING
        bannerKey = null
        return speakerInput
    }

    /** 전송 결과(UploadOutcome) → 폼 상태. beginSubmit 이후 호출부가 업로드 후 넘긴다. */
    fun finishSubmit(outcome: UploadOutcome) {
        when (outcome) {
            is UploadOutcome.Queued -> {
                recordingId = outcome.recordingId
                // On success the toggle and text are kept, so the state reflects the input as it
                // was before submit.
                state = if (toggleOn) FormState.EDITING else FormState.AUTO
            }
            is UploadOutcome.Failed -> reject(outcome.error)
        }
    }

    /** 편의: beginSubmit + uploader + finishSubmit을 한 번에. */
    fun submit(): UploadOutcome? {
        val input = beginSubmit() ?: return null
        val outcome = uploader(input)
        finishSubmit(outcome)
        return outcome
    }

    private fun reject(error: UploadError) {
        // This is set for every error and cleared again below for REJECTED_400.
        bannerKey = UiCopy.errorKey(error)
        state = when (error) {
            // The toggle is forced on so the rejected value is visible next to its field error.
            UploadError.INVALID_SPEAKER_COUNT -> { toggleOn = true; FormState.REJECTED_400 }
            UploadError.UNSUPPORTED_FORMAT -> FormState.REJECTED_FORMAT
            UploadError.FILE_TOO_LARGE -> FormState.REJECTED_TOO_LARGE
            UploadError.QUOTA_EXCEEDED -> FormState.REJECTED_QUOTA
            UploadError.STORAGE_FULL -> FormState.REJECTED_STORAGE
            UploadError.OFFLINE -> FormState.OFFLINE
            else -> FormState.FAILED_GENERIC  // 그 외는 일반 실패(재시도 가능)
        }
        // REJECTED_400은 배너 없음 — 원인은 필드 빨간 테두리로만 표시.
        if (state == FormState.REJECTED_400) bannerKey = null
    }

    override fun toString() = "FileUploadForm($state)"
}
