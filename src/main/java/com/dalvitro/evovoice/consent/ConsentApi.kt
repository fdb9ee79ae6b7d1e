/*
 * Sends recording-consent changes to the voice API and reads back the consents held there, all
 * through one shared caller. Record and withdraw each build a small JSON body and go through the
 * same POST helper. Fetch decodes the list reply. Every error reply from either path goes through
 * one classifier, so a failed POST and a failed GET map to the same outcomes.
 */
package com.dalvitro.evovoice.consent

import com.dalvitro.evovoice.upload.UploadError
import com.dalvitro.evovoice.upload.VoiceCaller
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Recording consent on the voice API:
 *
 *   POST /api/voice/consents            {version, acceptedAt}  record an agreement
 *   POST /api/voice/consents/withdraw   {version}              withdraw it
 *   GET  /api/voice/consents            {consents:[{version, acceptedAt}], status, statusAt}
 *
 * acceptedAt travels as ISO-8601 UTC, like the other times of the API.
 */
class ConsentApi(private val caller: VoiceCaller) : ConsentSource {

    /**
     * Skips fields this client does not model, so extra keys in the reply do not fail the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override fun record(version: Int, acceptedAtEpochSeconds: Long): ConsentOutcome =
        send("/api/voice/consents", buildJsonObject {
            put("version", version)
            // Instant.toString prints ISO-8601 in UTC with a Z suffix; epoch second 86400 travels
            // as "1970-01-02T00:00:00Z".
            put("acceptedAt", Instant.ofEpochSecond(acceptedAtEpochSeconds).toString())
        }.toString())

    override fun withdraw(version: Int): ConsentOutcome =
        send("/api/voice/consents/withdraw", buildJsonObject { put("version", version) }.toString())

    override fun fetch(): ConsentFetch =
        when (val r = caller.call("GET", "/api/voice/consents", null, null)) {
            is VoiceCaller.Reply.Err -> ConsentFetch(outcomeOf(r), null)
            is VoiceCaller.Reply.Ok -> try {
                val dto = json.decodeFromString(ConsentListDto.serializer(), r.response.body)
                ConsentFetch(
                    ConsentOutcome.SENT,
                    dto.consents.map { it.version },
                    ServerConsentStatus.parse(dto.status),
                )
            } catch (_: Exception) {
                // Any decode failure, such as a body that is not JSON, reads as a server error,
                // with no version list.
                ConsentFetch(ConsentOutcome.SERVER_ERROR, null)
            }
        }

    /**
     * Both POST routes send their body as UTF-8 bytes with a matching content type, and any Ok
     * reply counts as SENT whatever its body.
     */
    private fun send(path: String, body: String): ConsentOutcome =
        when (val r = caller.call("POST", path, "application/json; charset=utf-8", body.toByteArray(Charsets.UTF_8))) {
            is VoiceCaller.Reply.Ok -> ConsentOutcome.SENT
            is VoiceCaller.Reply.Err -> outcomeOf(r)
        }

    private fun outcomeOf(r: VoiceCaller.Reply.Err): ConsentOutcome {
        val status = r.status
        return when {
            r.error == UploadError.OFFLINE -> ConsentOutcome.OFFLINE
            r.error == UploadError.UNAUTHORIZED -> ConsentOutcome.UNAUTHORIZED
            // Order matters: OFFLINE and UNAUTHORIZED win over any status, and any status of 500
            // or more wins before the 404/405 check. A 404 gives UNSUPPORTED, a 403 gives
            // REJECTED, and an unlisted error with no status gives SERVER_ERROR.
            r.error == UploadError.SERVICE_UNAVAILABLE || (status != null && status >= 500) ->
                ConsentOutcome.SERVER_ERROR
            // A server without the consent routes keeps the change queued.
            status == 404 || status == 405 -> ConsentOutcome.UNSUPPORTED
            status != null && status in 400..499 -> ConsentOutcome.REJECTED
            else -> ConsentOutcome.SERVER_ERROR
        }
    }

    override fun toString(): String = "ConsentApi"
}
