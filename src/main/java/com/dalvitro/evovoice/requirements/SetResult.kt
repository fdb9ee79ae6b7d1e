package com.dalvitro.evovoice.requirements

/**
 * Result type for repo reads: [Ok] carries the value on success, [Err] carries
 * a [SetFailure].
 */
sealed interface SetResult<out T> {
    data class Ok<T>(val value: T) : SetResult<T> {
        /**
         * Prints only "Ok" so logging a result never exposes the carried value.
         */
        override fun toString(): String = "Ok"
    }

    data class Err(val failure: SetFailure) : SetResult<Nothing>
}
