package com.dalvitro.evovoice.requirements

/** One whole rendered screen. */
data class RequirementsUi(
    val view: ReqView,
    val addRecordingId: String?,
    val listState: ListState,
    val sets: List<SetSummary>,
    val setId: String?,
    val setName: String?,
    val setState: SetState?,
    val stalled: Boolean,
    val inlineError: Boolean,
    val links: List<SetLink>,
    val items: List<ReqItem>,
    val versions: List<VersionSummary>,
    val latestVersion: VersionDetail?,
    val names: Map<String, String?>,
    val playable: Set<String>,
    val notice: String?,
    val busy: Boolean,
    // Session-permit approval bar state.
    val permit: PermitUi = NO_PERMIT,
    // Whether the permit state is known yet.
    val permitKnown: Boolean = false,
    val permitSending: Boolean = false,
    // The explicitly chosen version, null = the latest.
    val viewedVersion: VersionDetail? = null,
    // Transient picker state, null when none is shown.
    val picker: PickerUi? = null,
) {
    // Prints only the view.
    override fun toString(): String = "RequirementsUi($view)"
}
