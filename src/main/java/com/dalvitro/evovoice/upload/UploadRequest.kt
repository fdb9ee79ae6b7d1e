package com.dalvitro.evovoice.upload

/**
 * The upload request, assembled from the chosen [UploadSource] plus metadata. [contentType] and
 * [durationSec] are optional and default to null.
 */
class UploadRequest(
    val sourceKey: String,
    val fileName: String,
    val source: UploadSource,
    val speakerCount: SpeakerCountInput = SpeakerCountInput.Auto,
    val contentType: String? = null,
    val durationSec: Double? = null,
)
