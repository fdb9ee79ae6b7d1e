package com.dalvitro.evovoice.ui

import com.dalvitro.evovoice.feedback.FeedbackDraft

/**
 * UI state for the in-app feedback dialog.
 */
data class FeedbackUi(
    val draft: FeedbackDraft = FeedbackDraft(),
    /** True while a send is in progress. */
    val sending: Boolean = false,
    /** Copy key (see [copy]) for the result of the last send attempt; null while idle. */
    val resultKey: String? = null,
)
