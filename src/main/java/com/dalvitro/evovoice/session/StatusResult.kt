/*
 * Holds either a decoded server status or an UploadError, which the controller maps to a state or
 * ignores.
 */
package com.dalvitro.evovoice.session

import com.dalvitro.evovoice.upload.UploadError

sealed interface StatusResult {
    data class Ok(val status: RemoteStatus) : StatusResult
    data class Err(val error: UploadError) : StatusResult
}
