/*
 * Two flags from sync: server rejected the session, and local consent was cleared for re-asking.
 */
package com.dalvitro.evovoice.consent

class ConsentSyncResult(
    val unauthorized: Boolean,
    val reasked: Boolean,
) {
    override fun toString(): String = "ConsentSyncResult"
}
