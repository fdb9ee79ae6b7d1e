package com.dalvitro.evovoice.notice

import com.dalvitro.evovoice.upload.UploadError

/** The result of one voice API call: the parsed value, or the error it failed with. */
sealed interface ApiResult<out T> {
    class Ok<T>(val value: T) : ApiResult<T>
    class Err(val error: UploadError) : ApiResult<Nothing>
}
