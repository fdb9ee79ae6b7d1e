package com.dalvitro.evovoice.log

/** The `stage` log field: in which user-visible operation a failure occurs, as a closed enum of
 *  user-initiated operations. */
enum class LogStage(val wire: String) {
    /**
     * These wire strings are the only values LogWhitelist admits for stage. Renaming one changes
     * what is both emitted and accepted.
     */
    RECORD_START("record_start"),
    RECORD_STOP("record_stop"),
    UPLOAD_PREPARE("upload_prepare"),
    UPLOAD_CHUNK("upload_chunk"),
    UPLOAD_COMPLETE("upload_complete"),
    STATUS_POLL("status_poll"),
    LIST_LOAD("list_load"),
    TRANSCRIPT_LOAD("transcript_load"),
    NOTICES_LOAD("notices_load"),
    AUTH_START("auth_start"),
    AUTH_CALLBACK("auth_callback"),
    TOKEN_EXCHANGE("token_exchange"),
    DELETE_CONFIRM("delete_confirm"),
}
