package com.dalvitro.evovoice.feedback

/** 피드백 초안(+진단)이 전송되는 결과. */
sealed interface FeedbackResult {
    /** 전송 성공. */
    data object Sent : FeedbackResult

    /** 오프라인 — 전송 안 됨. */
    data object Offline : FeedbackResult

    /** 서버가 전송 빈도를 제한함. */
    data object RateLimited : FeedbackResult

    /** 인증/권한 거부 또는 서비스 이용 불가. */
    data object Unavailable : FeedbackResult

    /** 그 밖의 실패(빈 초안, 응답 파싱 실패 등). */
    data object Failed : FeedbackResult
}
