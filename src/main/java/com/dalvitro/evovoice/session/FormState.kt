package com.dalvitro.evovoice.session

/** 홈의 file upload 폼 상태 모델. */
enum class FormState {
    /** 비입력. auto(서버 추정). */
    AUTO,

    /** 입력 중(토글만 켜고 값이 아직 없는 경우 포함). */
    EDITING,

    /** 클라 검증 실패. 전송 금지. */
    INVALID,

    /** 요청 중. 입력·버튼 disabled. */
    SUBMITTING,

    /** invalid_speaker_count 거부. 필드 에러로 표시, toggle은 켜져 있음. */
    REJECTED_400,

    /** unsupported_format. 카드 에러 + 「다른 파일 선택」. */
    REJECTED_FORMAT,

    /** file_too_large. 카드 에러 + 「다른 파일 선택」. */
    REJECTED_TOO_LARGE,

    /** quota_exceeded. 카드 에러 + 재시도. */
    REJECTED_QUOTA,

    /** storage_full. 카드 에러 + 재시도. */
    REJECTED_STORAGE,

    /** 그 외 실패. 카드 에러 + 폼 보존 + 재시도. */
    FAILED_GENERIC,

    /** 오프라인. 카드 에러 + 폼 보존 + 재시도. */
    OFFLINE;
}
