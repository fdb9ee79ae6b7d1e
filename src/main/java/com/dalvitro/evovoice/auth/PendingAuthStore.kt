package com.dalvitro.evovoice.auth

/**
 * Holds at most one sign-in that is waiting for its redirect. [take] clears it.
 */
class PendingAuthStore {

    @Volatile
    private var pending: PendingLogin? = null

    @Synchronized
    fun begin(login: PendingLogin) {
        pending = login
    }

    /** Atomic, so competing callers drain it at most once. */
    @Synchronized
    fun take(): PendingLogin? = pending.also { pending = null }

    fun isEmpty(): Boolean = pending == null

    override fun toString(): String = "PendingAuthStore(empty=${isEmpty()})"
}
