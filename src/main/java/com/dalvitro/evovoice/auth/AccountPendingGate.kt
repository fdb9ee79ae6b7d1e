package com.dalvitro.evovoice.auth

/**
 * Reads and clears an account's pending-approval state.
 *
 * [isPending] is a cheap, **offline** read of the token store, judged by [AccountApprovalJudge].
 * [recheck] refreshes the session over the network before judging again.
 */
class AccountPendingGate(
    private val tokens: TokenStore,
    /** Refreshes the session on a recheck. */
    private val login: LoginController,
) {
    /** `true` when the stored tokens belong to an account still waiting for approval. Offline. */
    fun isPending(): Boolean = judgeNow() == AccountApproval.PENDING

    /**
     * Refresh the session when a refresh token is held, then say what the tokens show.
     * [PendingRecheck.STILL_PENDING] keeps waiting, [PendingRecheck.ENTER] lets the account in.
     * A failed refresh answers [PendingRecheck.SERVER_UNREACHABLE] while tokens remain, and
     * [PendingRecheck.SIGN_IN_AGAIN] when none are left.
     */
    fun recheck(): PendingRecheck {
        // login.refresh() runs only when a refresh token is held; with none, the stored tokens are
        // judged as they are.
        val refreshed = !tokens.hasRefreshToken() || login.refresh()
        // Tokens are loaded after the refresh, so both checks see whatever the refresh stored or
        // cleared.
        return pendingRecheckOutcome(refreshed, tokens.load() != null, judgeNow())
    }

    private fun judgeNow(): AccountApproval {
        // With no stored tokens the answer is UNKNOWN, so isPending answers false.
        val stored = tokens.load() ?: return AccountApproval.UNKNOWN
        return AccountApprovalJudge.judge(tokens.profile(), stored.accessToken)
    }

    override fun toString(): String = "AccountPendingGate"
}
