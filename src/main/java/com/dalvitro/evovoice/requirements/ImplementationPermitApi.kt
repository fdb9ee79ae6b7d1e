package com.dalvitro.evovoice.requirements

import com.dalvitro.evovoice.notice.NoticeApi
import com.dalvitro.evovoice.upload.UploadError
import com.dalvitro.evovoice.upload.VoiceCaller
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * The default, HTTP implementation of [ImplementationPermitSource] over the app's
 * [VoiceCaller].
 *
 *  - An id that fails [NoticeApi.isSafeId] (or equals `.`/`..`) never reaches the
 *    network.
 *  - A result link is kept only for a DONE permit, and only when it is https,
 *    at most [Wire.MAX_LINK] chars and free of whitespace.
 *
 * It is synchronous.
 */
class ImplementationPermitApi(private val caller: VoiceCaller) : ImplementationPermitSource {

    /** Own instance that ignores unknown keys. */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Request permission for the EXACT [version]. The set and version live in the
     * path; the body only carries a literal `buildAuthorized: true`.
     */
    override fun request(setId: String, version: Int): SetResult<PermitInfo> {
        // This is checked before the id is put into the path, so a version of zero or below never
        // reaches the network.
        if (!safe(setId) || version <= 0) return SetResult.Err(SetFailure.INVALID)
        val body = buildJsonObject { put("buildAuthorized", JsonPrimitive(true)) }
            .toString().toByteArray(Charsets.UTF_8)
        return when (val reply = caller.call(
            "POST", Wire.versionRequests(setId, version), "application/json", body,
        )) {
            is VoiceCaller.Reply.Err -> SetResult.Err(failureOf(reply))
            is VoiceCaller.Reply.Ok ->
                parse { toInfo(json.decodeFromString(PermitDto.serializer(), reply.response.body), setId, version) }
        }
    }

    override fun list(): SetResult<List<PermitInfo>> = when (val reply = caller.call("GET", Wire.LIST, null, null)) {
        is VoiceCaller.Reply.Err -> SetResult.Err(failureOf(reply))
        is VoiceCaller.Reply.Ok -> parse {
            // No fallback set id or version is given here. A row without requirementSetId keeps a
            // null setId, and one without a positive version gets version 0.
            val all = json.decodeFromString(PermitListDto.serializer(), reply.response.body).requests
            // Drop a row that fails to convert rather than failing the whole list.
            all.mapNotNull { runCatching { toInfo(it, null, 0) }.getOrNull() }
        }
    }

    override fun revoke(requestId: String): SetResult<Unit> {
        if (!safe(requestId)) return SetResult.Err(SetFailure.INVALID)
        // Any Ok reply counts as revoked, and its body is not read.
        return when (val reply = caller.call("POST", Wire.revoke(requestId), null, null)) {
            is VoiceCaller.Reply.Err -> SetResult.Err(failureOf(reply))
            is VoiceCaller.Reply.Ok -> SetResult.Ok(Unit)
        }
    }

    /** Runs a wire read and turns an undecodable body into SERVER. */
    private fun <T> parse(block: () -> T): SetResult<T> = try {
        // The block runs inside the try, so a throw from toInfo, not only a decode error, also
        // becomes SERVER.
        SetResult.Ok(block())
    } catch (_: Exception) {
        SetResult.Err(SetFailure.SERVER)
    }

    /**
     * Converts a wire row; throws when its request id is unsafe. A wire
     * `requirementSetId` or positive version wins over [fallbackSetId] /
     * [fallbackVersion].
     */
    private fun toInfo(d: PermitDto, fallbackSetId: String?, fallbackVersion: Int): PermitInfo {
        // A row with an unsafe request id throws here. list() drops just that row, while request()
        // turns it into SERVER through parse.
        if (!safe(d.requestId)) throw IllegalStateException("bad id")
        val status = PermitStatus.of(d.status)
        // Keep the link only for a DONE permit with a bounded, whitespace-free https URL.
        val safeLink = d.resultUrl?.takeIf {
            // For example, an https link on a row that is not DONE, or a link of 501 chars,
            // becomes null.
            status == PermitStatus.DONE &&
                it.startsWith("https://") &&
                it.length <= Wire.MAX_LINK &&
                it.none { c -> c.isWhitespace() }
        }
        return PermitInfo(
            requestId = d.requestId,
            setId = d.requirementSetId ?: fallbackSetId,
            version = if (d.version > 0) d.version else fallbackVersion,
            status = status,
            resultUrl = safeLink,
            // Blank text is treated as absent.
            resultNote = d.resultNote?.takeIf { it.isNotBlank() },
            error = d.error?.takeIf { it.isNotBlank() },
        )
    }

    // --- helpers --------------------------------------------------------

    /** An id safe to put in a URL path. `.`/`..` are rejected explicitly. */
    private fun safe(id: String): Boolean = NoticeApi.isSafeId(id) && id != "." && id != ".."

    /** Map a failed call onto a [SetFailure]. */
    private fun failureOf(err: VoiceCaller.Reply.Err): SetFailure = when {
        // Transport kinds are matched before HTTP status. A 503 or 403 without its expected
        // errorCode falls through to SERVER.
        err.error == UploadError.UNAUTHORIZED -> SetFailure.UNAUTHORIZED
        err.error == UploadError.OFFLINE -> SetFailure.OFFLINE
        err.status == 503 && err.errorCode == "requirements_disabled" -> SetFailure.FEATURE_OFF
        err.status == 403 && err.errorCode == "not_owner" -> SetFailure.NOT_OWNER
        err.status == 404 -> SetFailure.NOT_FOUND
        err.status == 409 -> SetFailure.CONFLICT
        err.status == 400 -> SetFailure.INVALID
        else -> SetFailure.SERVER
    }

    /** The device contract RELATIVE paths + bounds. */
    object Wire {
        /** The owner's permit list. */
        const val LIST = "/api/voice/project-requests"

        /** Hard cap on a stored/shown result link. */
        const val MAX_LINK = 500

        /**
         * setId is inserted as is. Callers pass only ids that passed safe().
         */
        fun versionRequests(setId: String, version: Int): String =
            "/api/voice/requirement-sets/$setId/versions/$version/project-requests"

        fun revoke(requestId: String): String = "/api/voice/project-requests/$requestId/revoke"
    }

    override fun toString(): String = "ImplementationPermitApi"
}
