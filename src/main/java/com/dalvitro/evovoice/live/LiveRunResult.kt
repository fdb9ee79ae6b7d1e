/*
 * Three outcomes of a live run, each with a count; Halted also carries the error.
 */
package com.dalvitro.evovoice.live

sealed interface LiveRunResult {
    data class Caught(val uploaded: Int) : LiveRunResult
    data class Ended(val segmentCount: Int) : LiveRunResult
    data class Halted(val error: LiveError, val pending: Int) : LiveRunResult
}
