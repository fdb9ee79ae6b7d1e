package com.dalvitro.evovoice.auth

/** What the API runner should do next, as decided from a response status. */
enum class ApiAuthAction {
    /**
     * Every status other than 401 and 403, including server errors, ends up here.
     */
    PROCEED,           // not an auth failure — use the body as-is
    RELOGIN_ONCE,      // 401 and we have not retried yet: refresh/re-login, then retry once
    STOP_UNAUTHORIZED, // 401 again after the retry — stop, no loop
    NOTIFY_FORBIDDEN,  // 403 — no retry; notify
}
