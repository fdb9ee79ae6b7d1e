/*
 * Holds a recorder's output: upload source, file name and source key.
 */
package com.dalvitro.evovoice.session

import com.dalvitro.evovoice.upload.UploadSource

class RecordedAudio(
    val source: UploadSource,
    val fileName: String,
    /** 업로드 출처 키. */
    val sourceKey: String,
)
