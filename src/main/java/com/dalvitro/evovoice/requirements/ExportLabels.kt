package com.dalvitro.evovoice.requirements

/**
 * Labels used by the exports, supplied by the caller.
 */
data class ExportLabels(
    val kind: (ItemKind) -> String,
    val state: (ItemState) -> String,
    val speaker: (String?) -> String,
    /** Formats an open question line. */
    val questionLine: (String) -> String,
    /** Title of the open questions section. */
    val questionsTitle: String,
    /** Customer summary title for a session number. */
    val customerTitle: (sessionNumber: Int) -> String,
    /** Customer summary line naming the customer. */
    val customerName: (String) -> String,
    /** Recording date line of the customer summary. */
    val customerDate: (String) -> String,
    /** Lead-in to the customer recap. */
    val customerIntro: String,
)
