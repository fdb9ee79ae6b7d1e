package com.dalvitro.evovoice.ui

import com.dalvitro.evovoice.session.FormState

/**
 * UI state for the file-upload confirm screen (speaker count).
 */
data class FormUi(
    val state: FormState,
    /** Whether an explicit speaker count is entered. */
    val toggleOn: Boolean,
    /** Speaker-count text as typed. */
    val text: String,
    /** Copy key for the current status banner, or null when none is shown. */
    val bannerKey: String?,
    /** True when the field should render with the error tint. */
    val fieldError: Boolean,
    /** Whether upload/insert is enabled. */
    val uploadEnabled: Boolean,
    /** Whether the "choose another form" button is shown. */
    val showChooseAnother: Boolean,
    /** Whether the inputs are enabled. */
    val inputsEnabled: Boolean,
)
