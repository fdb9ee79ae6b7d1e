package com.dalvitro.evovoice.ui

import com.dalvitro.evovoice.notice.PreparingStage
import com.dalvitro.evovoice.notice.Transcript
import com.dalvitro.evovoice.notice.TranscriptState

/**
 * Data for what the Transcript view renders.
 */
data class TranscriptUi(
    val state: TranscriptState,
    val fileName: String?,
    val transcript: Transcript?,
    val names: Map<String, String>,
    val inlineError: Boolean,
    val stage: PreparingStage?,
)
