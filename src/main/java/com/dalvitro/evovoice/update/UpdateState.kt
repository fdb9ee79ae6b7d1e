package com.dalvitro.evovoice.update

/** What an update check found. */
enum class UpdateState { UNKNOWN, UP_TO_DATE, NEWER_AVAILABLE }
