package com.dalvitro.evovoice.live

/**
 * Live 오류 분류.
 */
enum class LiveError {
    /**
     * Only OFFLINE, SERVER and RATE_LIMITED are retryable. RATE_LIMITED is the only value that is
     * both retryable and needs a user notice.
     */
    UNAUTHORIZED,
    FORBIDDEN,
    ACCOUNT_PENDING,   // 승인 대기
    SESSION_LIMIT,     // 이미 진행 중인 live session이 있음
    RATE_LIMITED,      // 잠시 대기 후 재시도
    NOT_AVAILABLE,     // voice 기능 사용 불가
    OFFLINE,
    SERVER,
    INVALID_INPUT,
    EXPIRED,           // 만료된 세션
    LOCAL_IO,          // 로컬 파일 입출력 실패
    CONSENT_WITHDRAWN, // 동의 철회 — 재동의 필요
    QUOTA_EXCEEDED,
    STORAGE_FULL,
    UNKNOWN,
    ;

    /** 재시도 가치가 있는 일시 오류. */
    val retryable: Boolean
        get() = this == OFFLINE || this == SERVER || this == RATE_LIMITED

    /** 사용자에게 통지가 필요한 오류. */
    val needsUserNotice: Boolean
        get() = this == SESSION_LIMIT || this == RATE_LIMITED || this == EXPIRED || this == CONSENT_WITHDRAWN ||
            this == QUOTA_EXCEEDED || this == STORAGE_FULL
}
