package com.dalvitro.evovoice.live

/** Result of a Live operation: either a success value, or an error. */
sealed interface LiveResult<out T> {
    data class Ok<T>(val value: T) : LiveResult<T>
    /**
     * Through out T, Err is a LiveResult<Nothing>, which fits any LiveResult<T>.
     */
    data class Err(val error: LiveError) : LiveResult<Nothing>
}
