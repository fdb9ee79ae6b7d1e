/*
 * Enumerates four list states: LOADING, READY, FAILED and OFFLINE.
 */
package com.dalvitro.evovoice.requirements

enum class ListState {
    LOADING,
    READY,
    FAILED,
    OFFLINE,
}
