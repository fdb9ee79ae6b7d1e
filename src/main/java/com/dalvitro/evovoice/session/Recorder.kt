package com.dalvitro.evovoice.session

/** 녹음 출처. */
interface Recorder {
    /** 녹음 시작. 실패면 `false`. */
    fun start(): Boolean

    /** 녹음 종료 + 결과물. */
    fun stop(): RecordedAudio?

    /** 녹음 폐기. */
    fun discard()
}
