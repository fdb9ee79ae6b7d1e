package com.dalvitro.evovoice.session

/** 결과 화면 back의 분기. */
enum class BackResult { DISCARDED_RECORDING, LEFT_SESSION_RUNNING, LEFT_SESSION_FINISHED }
