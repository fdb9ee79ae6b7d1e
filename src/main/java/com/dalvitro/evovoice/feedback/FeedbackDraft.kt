package com.dalvitro.evovoice.feedback

/** 편집 중인 피드백 초안 (사용자 입력). */
data class FeedbackDraft(
    val kind: FeedbackKind = FeedbackKind.BUG,
    val text: String = "",
) {
    /** 공백뿐이 아닌 텍스트만 전송 가능. */
    val canSend: Boolean get() = text.isNotBlank()
}
