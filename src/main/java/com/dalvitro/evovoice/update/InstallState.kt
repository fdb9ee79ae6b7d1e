/*
 * States sent to an install callback; Failed carries the UpdateFailure that stopped it.
 */
package com.dalvitro.evovoice.update

sealed interface InstallState {
    data object Downloading : InstallState
    data object Launched : InstallState
    data class Failed(val reason: UpdateFailure) : InstallState
    data object Idle : InstallState
}
