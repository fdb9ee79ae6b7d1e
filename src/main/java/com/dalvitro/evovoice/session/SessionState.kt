/*
 * Recording screen stages, from RECORDING through upload and polling to DONE, FAILED or ERROR.
 */
package com.dalvitro.evovoice.session

/** Стадия экрана записи. */
enum class SessionState {
    RECORDING, UPLOADING, QUEUED, TRANSCRIBING, DONE, FAILED, ERROR, SESSION_EXPIRED,
}
