/*
 * Enumerates four fixed results, from ENTER to SIGN_IN_AGAIN, with no data.
 */
package com.dalvitro.evovoice.auth

enum class PendingRecheck { ENTER, STILL_PENDING, SERVER_UNREACHABLE, SIGN_IN_AGAIN }
