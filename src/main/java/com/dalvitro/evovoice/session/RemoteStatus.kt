package com.dalvitro.evovoice.session

/** Серверный статус записи для контроллера. */
data class RemoteStatus(val status: String, val errorCode: String?)
