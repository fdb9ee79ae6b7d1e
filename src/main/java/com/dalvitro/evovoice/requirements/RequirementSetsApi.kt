/*
 * Implements the requirement-set source over VoiceCaller: operations that take IDs check them
 * locally, then build a path from Wire and pass method, path and optional JSON body to call. call
 * maps error replies through failureOf and hands successful bodies to a per-operation parser. The
 * parsers decode DTOs and map them through parseSet, toItem and toEvidence, which drop malformed
 * nested parts or set them to null. Decode errors and rejected top-level values surface as SERVER.
 */
package com.dalvitro.evovoice.requirements

import com.dalvitro.evovoice.notice.NoticeApi
import com.dalvitro.evovoice.upload.UploadError
import com.dalvitro.evovoice.upload.VoiceCaller
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * `/api/voice/requirement-sets` を叩く [RequirementSetsSource] 実実装。
 *
 * wire の JSON は `ignoreUnknownKeys` で寛容に読み、値は ENUM 正規化/ReqItem への
 * 写像時に検証する: 安全でない ID の要素は捨て、コード形式でないリンク理由は
 * そのまま UI に出さない。
 */
class RequirementSetsApi(private val caller: VoiceCaller) : RequirementSetsSource {

    /**
     * Paths are built by plain interpolation with no escaping, so every method here checks its IDs
     * with safe before building a path.
     */
    object Wire {
        const val BASE = "/api/voice/requirement-sets"
        fun set(setId: String) = "$BASE/$setId"
    }

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Sets with unsafe IDs are skipped and negative counts are clamped, e.g. itemCount -3 becomes
     * 0.
     */
    override fun listSets(): SetResult<List<SetSummary>> =
        call("GET", Wire.BASE, null) { raw ->
            json.decodeFromString(SummariesDto.serializer(), raw).sets
                .filter { safe(it.id) }
                .map { SetSummary(it.id, it.name, it.recordingCount.coerceAtLeast(0), it.itemCount.coerceAtLeast(0)) }
        }

    override fun createSet(name: String): SetResult<SetDetail> {
        // JsonPrimitive escapes quotes and control characters in the name; the name itself is not
        // checked here.
        val body = buildJsonObject { put("name", JsonPrimitive(name)) }.toString()
        return call("POST", Wire.BASE, body) { parseSet(it) }
    }

    override fun getSet(setId: String): SetResult<SetDetail> =
        if (!safe(setId)) SetResult.Err(SetFailure.INVALID)
        else call("GET", Wire.set(setId), null) { parseSet(it) }

    override fun deleteSet(setId: String): SetResult<Unit> =
        if (!safe(setId)) SetResult.Err(SetFailure.INVALID)
        else call("DELETE", Wire.set(setId), null) { }

    override fun linkRecording(setId: String, recordingId: String): SetResult<Unit> {
        if (!safe(setId) || !safe(recordingId)) return SetResult.Err(SetFailure.INVALID)
        val body = buildJsonObject { put("recordingId", JsonPrimitive(recordingId)) }.toString()
        return call("POST", "${Wire.set(setId)}/recordings", body) { }
    }

    override fun unlinkRecording(setId: String, recordingId: String): SetResult<Unit> =
        if (!safe(setId) || !safe(recordingId)) SetResult.Err(SetFailure.INVALID)
        else call("DELETE", "${Wire.set(setId)}/recordings/$recordingId", null) { }

    override fun patchItem(setId: String, itemId: String, patch: ItemPatch): SetResult<ReqItem> {
        if (!safe(setId) || !safe(itemId)) return SetResult.Err(SetFailure.INVALID)
        // A returned item that toItem rejects (unsafe ID or blank content) throws, which call
        // reports as SERVER.
        return call("PATCH", "${Wire.set(setId)}/items/$itemId", patch.body) { raw -> toItem(json.decodeFromString(ItemDto.serializer(), raw)) ?: error("bad item") }
    }

    override fun confirmVersion(setId: String): SetResult<VersionSummary> =
        if (!safe(setId)) SetResult.Err(SetFailure.INVALID)
        else call("POST", "${Wire.set(setId)}/versions", "{}") { raw ->
            val v = json.decodeFromString(VersionSummaryDto.serializer(), raw)
            if (v.number < 1) error("bad version")
            VersionSummary(v.number, v.confirmedBy, v.confirmedAt, v.itemCount.coerceAtLeast(0))
        }

    override fun getVersion(setId: String, number: Int, includeDropped: Boolean): SetResult<VersionDetail> =
        if (!safe(setId) || number < 1) SetResult.Err(SetFailure.INVALID)
        else call("GET", "${Wire.set(setId)}/versions/$number?includeDropped=$includeDropped", null) { raw ->
            val v = json.decodeFromString(VersionDto.serializer(), raw)
            VersionDetail(v.number, v.confirmedBy, v.confirmedAt, v.items.mapNotNull { toItem(it) })
        }

    private fun <T> call(
        method: String, path: String, body: String?, parse: (String) -> T,
    ): SetResult<T> {
        // Content type is set only when there is a body, so GET and DELETE are sent without one.
        val bytes = body?.toByteArray()
        val r = caller.call(method, path, if (bytes != null) "application/json" else null, bytes)
        return when (r) {
            is VoiceCaller.Reply.Err -> SetResult.Err(failureOf(r))
            is VoiceCaller.Reply.Ok -> try {
                SetResult.Ok(parse(r.response.body))
            } catch (e: Exception) {
                SetResult.Err(SetFailure.SERVER)
            }
        }
    }

    private fun failureOf(r: VoiceCaller.Reply.Err): SetFailure =
        when {
            // Transport errors are matched first, so UNAUTHORIZED or OFFLINE win whatever the
            // status.
            r.error == UploadError.UNAUTHORIZED -> SetFailure.UNAUTHORIZED
            r.error == UploadError.OFFLINE -> SetFailure.OFFLINE
            // 機能フラグ: 503 + "requirements_disabled" / 404 + "disabled"
            r.status == 503 && r.errorCode == "requirements_disabled" -> SetFailure.FEATURE_OFF
            r.status == 404 && r.errorCode == "disabled" -> SetFailure.FEATURE_OFF
            // A 404 with code disabled is caught above as FEATURE_OFF; any other 404 lands here.
            r.status == 404 -> SetFailure.NOT_FOUND
            r.status == 409 -> when (r.errorCode) {
                "transcript_not_ready" -> SetFailure.NOT_READY
                "set_limit" -> SetFailure.SET_LIMIT
                "link_limit" -> SetFailure.LINK_LIMIT
                "already_linked" -> SetFailure.ALREADY_LINKED
                else -> SetFailure.CONFLICT
            }
            // Unknown statuses, including a 503 without requirements_disabled, end as SERVER.
            r.status == 400 -> SetFailure.INVALID
            else -> SetFailure.SERVER
        }

    private fun parseSet(body: String): SetDetail {
        val d = json.decodeFromString(SetDto.serializer(), body)
        // An unsafe set ID fails the whole reply, unlike nested links, items and versions, which
        // are only filtered.
        check(safe(d.id)) { "bad id" }
        return SetDetail(
            id = d.id,
            name = d.name,
            links = d.recordings.filter { safe(it.recordingId) }.map {
                SetLink(it.recordingId, LinkStatus.of(it.status),
                    it.error?.takeIf { code -> code.matches(CODE) })
            },
            items = d.items.mapNotNull { toItem(it) },
            versions = d.versions.filter { it.number >= 1 }
                .map { VersionSummary(it.number, it.confirmedBy, it.confirmedAt, it.itemCount.coerceAtLeast(0)) },
        )
    }

    private fun toEvidence(e: EvidenceDto): Evidence? =
        if (safe(e.recordingId) && e.at.isNotBlank()) Evidence(e.recordingId, e.at) else null

    private fun toItem(d: ItemDto): ReqItem? {
        // Blank content drops the item; optional texts are trimmed and become null when empty, and
        // a revision with bad evidence keeps its content with null evidence.
        if (!safe(d.id) || d.content.isBlank()) return null
        return ReqItem(
            id = d.id,
            content = d.content.trim(),
            speaker = d.speaker?.takeIf { it.isNotBlank() },
            evidences = d.evidences.mapNotNull { toEvidence(it) },
            kind = ItemKind.of(d.kind),
            state = ItemState.of(d.state),
            openQuestion = d.openQuestion?.trim()?.takeIf { it.isNotEmpty() },
            priorityHint = d.priorityHint?.trim()?.takeIf { it.isNotEmpty() },
            revision = d.revisionCandidate
                ?.takeIf { it.content.isNotBlank() }
                ?.let { Revision(it.content.trim(), it.evidence?.let(::toEvidence)) },
        )
    }

    /**
     * Dot segments are refused too because the ID becomes a URL path segment, where . or .. would
     * act as directory references.
     */
    private fun safe(id: String) = NoticeApi.isSafeId(id) && id != "." && id != ".."
    override fun toString() = "RequirementSetsApi"

    private companion object {
        /**
         * Matches 1 to 40 lowercase letters, digits or underscores; a 41-character code or one
         * containing a hyphen fails.
         */
        val CODE = Regex("[a-z0-9_]{1,40}")
    }
}
