/*
 * Result kinds a consent source reports for a send or fetch.
 */
package com.dalvitro.evovoice.consent

enum class ConsentOutcome {
    SENT,
    UNAUTHORIZED,
    UNSUPPORTED,
    SERVER_ERROR,
    OFFLINE,
    REJECTED,
    NOT_SIGNED_IN,
}
