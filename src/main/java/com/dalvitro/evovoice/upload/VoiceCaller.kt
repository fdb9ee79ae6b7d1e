/*
 * Sends one authenticated voice request through the injected transport and turns every outcome
 * into a Reply. Each loop pass fetches a fresh token, builds a VoiceRequest, sorts the result into
 * a Step, and then returns, retries at once, or sleeps and retries. The backoff counter and the
 * ApiAuthPolicy exist only within one call, so no retry budget carries over between calls.
 */
package com.dalvitro.evovoice.upload

import com.dalvitro.evovoice.auth.ApiAuthAction
import com.dalvitro.evovoice.auth.ApiAuthPolicy
import com.dalvitro.evovoice.auth.HttpResponse
import java.io.IOException

/**
 * Executes one authenticated voice request:
 *  - retry **after backoff** (one wait per entry of [backoffMillis]) on network errors and **503**;
 *  - retry **after re-login** once on **401**, when [ApiAuthPolicy] allows it;
 *  - stop immediately on any other non-2xx status, and on **503 `requirements_disabled`**;
 *  - stop immediately when the response is too large.
 *
 * The backoff sleep is injectable.
 */
class VoiceCaller(
    private val http: VoiceHttp,
    baseUrl: String,
    private val tokenProvider: () -> String?,
    private val reauth: () -> Boolean,
    private val sleeper: (Long) -> Unit = { Thread.sleep(it) },
    private val backoffMillis: List<Long> = listOf(1_000L, 2_000L, 4_000L),
    private val onAccountPending: () -> Unit = {},
) {
    // Trailing slashes are trimmed so that a path starting with '/' does not produce a double
    // slash when appended.
    private val base = baseUrl.trimEnd('/')

    sealed interface Reply {
        class Ok(val response: HttpResponse) : Reply
        // status and errorCode stay null for transport failures and for exhausted plain 503
        // retries.
        class Err(val error: UploadError, val status: Int? = null, val errorCode: String? = null) : Reply
    }

    fun call(method: String, path: String, contentType: String?, body: ByteArray?, accept: String? = null): Reply {
        // Only backoff steps advance this counter, so a re-login retry does not use up a backoff
        // wait.
        var attempt = 0
        val auth = ApiAuthPolicy()
        while (true) {
            // The token is read on every pass, so a retry after reauth() sends the new token; a
            // null token ends the call without sending.
            val token = tokenProvider() ?: return Reply.Err(UploadError.UNAUTHORIZED)
            val request = VoiceRequest(method, base + path, token, contentType, body, accept)
            // The run block lets each catch branch hand back a Step through return@run instead of
            // leaving call.
            val step: Step = run {
                val r = try {
                    http.send(request)
                } catch (_: ResponseTooLargeException) {
                    return@run Step.Final(Reply.Err(UploadError.RESPONSE_TOO_LARGE))
                } catch (_: IOException) {
                    return@run Step.AfterBackoff(Reply.Err(UploadError.OFFLINE))
                }
                when (r.status) {
                    in 200..299 -> Step.Final(Reply.Ok(r))
                    // 401: one re-login and a single retry, only when [ApiAuthPolicy] says RELOGIN_ONCE.
                    401 -> when (auth.onResponse(401)) {
                        ApiAuthAction.RELOGIN_ONCE ->
                            if (reauth()) Step.Again else Step.Final(Reply.Err(UploadError.UNAUTHORIZED))
                        else -> Step.Final(Reply.Err(UploadError.UNAUTHORIZED))
                    }
                    503 -> {
                        val code = UploadErrors.code(r.body)
                        if (code == "requirements_disabled") {
                            Step.Final(Reply.Err(UploadError.SERVICE_UNAVAILABLE, r.status, code))
                        } else {
                            Step.AfterBackoff(Reply.Err(UploadError.SERVICE_UNAVAILABLE))
                        }
                    }
                    else -> {
                        val err = UploadErrors.map(r.status, r.body)
                        // The callback fires before the error is returned, once for each such
                        // response.
                        if (err == UploadError.ACCOUNT_PENDING) onAccountPending()
                        Step.Final(Reply.Err(err, r.status, UploadErrors.code(r.body)))
                    }
                }
            }
            when (step) {
                is Step.Final -> return step.reply
                is Step.Again -> continue
                is Step.AfterBackoff -> {
                    // With the default [1000, 2000, 4000], failures 1 to 3 sleep and retry, and
                    // the fourth returns the exhausted reply; an empty list means no retry.
                    if (attempt >= backoffMillis.size) return step.exhausted
                    sleeper(backoffMillis[attempt])
                    attempt++
                }
            }
        }
    }

    override fun toString() = "VoiceCaller"

    private sealed interface Step {
        class Final(val reply: Reply) : Step
        object Again : Step            // re-auth succeeded — retry immediately (no backoff)
        class AfterBackoff(val exhausted: Reply) : Step
    }

}
