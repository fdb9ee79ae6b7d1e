package com.dalvitro.evovoice.requirements

/** Recording choice when none is available: always reports the feature as off. */
private val NoChoiceSource = RecordingChoiceSource { SetResult.Err(SetFailure.FEATURE_OFF) }

/** Permit state with nothing set and every flag off. */
private val NO_PERMIT = PermitUi(null, null, null, null, false, false, false)
