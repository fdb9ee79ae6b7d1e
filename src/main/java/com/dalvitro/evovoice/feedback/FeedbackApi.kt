/*
 * Sends a feedback draft, with optional diagnostics, to the server as an MCP JSON-RPC `bug_report`
 * tool call and turns every outcome into a FeedbackResult. send checks the draft and builds the
 * body through requestBody, which uses reportArguments, titleOf and bodyOf. It posts through the
 * shared VoiceCaller, maps transport errors by UploadError, and hands a successful body to
 * parseResult. parseResult reads either plain JSON or the first SSE `data:` line, then checks the
 * top-level error, result and isError in that order. The companion helpers keep no state beyond
 * one shared Json instance.
 */
package com.dalvitro.evovoice.feedback

import com.dalvitro.evovoice.upload.UploadError
import com.dalvitro.evovoice.upload.VoiceCaller
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * 피드백 전송 — POST /mcp/bugs 로 MCP JSON-RPC `bug_report` 호출.
 * 서버 거부는 `result.isError == true` + content text `{"error":"<code>"}` →
 * [parseResult]가 코드별 매핑. 인증 전송은 업로드 전송[caller]([VoiceCaller]) 공유.
 * 모든 서버 거부가 [FeedbackResult]로 매핑.
 */
class FeedbackApi(
    /** 인증된 요청 호출자. */
    private val caller: VoiceCaller,
    /** 제품 식별자("VOICE_ANDROID"). */
    private val product: String = "VOICE_ANDROID",
) {

    /** 초안 + 진단을 동기로 전송. 실패는 [FeedbackResult]로 매핑. */
    fun send(
        draft: FeedbackDraft,
        diagnostics: Diagnostics?,
    ): FeedbackResult {
        // Blank or whitespace-only text returns Failed before any request is built or sent.
        if (!draft.canSend) return FeedbackResult.Failed
        val reply =
            caller.call(
                method = "POST",
                path = "/mcp/bugs",
                contentType = "application/json",
                body = requestBody(draft, diagnostics, product).toByteArray(Charsets.UTF_8),
                accept = "application/json, text/event-stream",
            )
        // Transport failures are decided from the UploadError alone, while an Ok reply can still
        // be a tool-level rejection, so its body always goes through parseResult.
        return when (reply) {
            is VoiceCaller.Reply.Err ->
                when (reply.error) {
                    UploadError.OFFLINE -> FeedbackResult.Offline
                    // Six auth, account or service errors become Unavailable, OFFLINE becomes
                    // Offline, and every other UploadError falls to Failed.
                    UploadError.UNAUTHORIZED,
                    UploadError.FORBIDDEN,
                    UploadError.ACCOUNT_PENDING,
                    UploadError.DISABLED,
                    UploadError.NOT_FOUND,
                    UploadError.SERVICE_UNAVAILABLE,
                    -> FeedbackResult.Unavailable
                    else -> FeedbackResult.Failed
                }
            // 성공이라도 MCP JSON-RPC 래퍼 — result.isError || error 는 도구 수준 실패(row 없음).
            is VoiceCaller.Reply.Ok -> parseResult(reply.response.body)
        }
    }

    /**
     * Returns a fixed name, so string output of this object never includes the caller or product.
     */
    override fun toString(): String = "FeedbackApi"

    companion object {
        /**
         * Shared by parseResult and errorCodeOf, which only use parseToJsonElement on it.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /** 텍스트 첫 줄에서 `{title}` 도출(서버 `bug_report.title`). */
        fun titleOf(text: String): String {
            // Empty text still yields one empty line, so first() does not throw and the title is
            // an empty string.
            val firstLine = text.trim().lineSequence().first().trim()
            val truncated =
                if (firstLine.length > FeedbackLimits.TITLE_FROM_TEXT) {
                    firstLine
                        .take(FeedbackLimits.TITLE_FROM_TEXT - 1)
                        .trimEnd() + "…"
                } else {
                    firstLine
                }
            // With TITLE_FROM_TEXT at 60 and TITLE_MAX at 200, this cap only matters if the limits
            // change.
            return truncated.take(FeedbackLimits.TITLE_MAX)
        }

        /** 사용자 텍스트 + (있으면) 진단 정보 노트. */
        fun bodyOf(
            draft: FeedbackDraft,
            diagnostics: Diagnostics?,
        ): String {
            // User text is capped at 4,000 characters, well under BODY_MAX of 16,384, so the
            // appended diagnostics note normally survives the later body cap.
            val user =
                draft.text
                    .trim()
                    .take(FeedbackLimits.TEXT_MAX)
            // Without diagnostics the body is only the trimmed user text, and no note is added.
            return if (diagnostics == null) {
                user
            } else {
                "$user\n\n---\n진단 정보(자동 첨부)\n- 앱 버전: ${diagnostics.appVersion}\n- 안드로이드: ${diagnostics.os}"
            }
        }

        /** MCP JSON-RPC `bug_report` 호출 본문. `jsonrpc`/`id`/`method`는 고정, 'product'는 tool 인자. */
        fun requestBody(
            draft: FeedbackDraft,
            diagnostics: Diagnostics?,
            product: String,
        ): String {
            return buildJsonObject {
                put("jsonrpc", "2.0")
                // The id is always 1, and parseResult never checks it.
                put("id", 1)
                put("method", "tools/call")
                put(
                    "params",
                    buildJsonObject {
                        put("name", "bug_report")
                        put("arguments", reportArguments(draft, diagnostics, product))
                    },
                )
            }.toString()
        }

        private fun reportArguments(
            draft: FeedbackDraft,
            diagnostics: Diagnostics?,
            product: String,
        ): JsonObject =
            buildJsonObject {
                put("product", product)
                put("kind", draft.kind.wire)
                // The title comes from the full draft text, not from the truncated body.
                put("title", titleOf(draft.text))
                // The cap applies after the note is appended, so overly long version or os strings
                // are cut only here, not inside the note.
                put(
                    "body",
                    bodyOf(draft, diagnostics).take(FeedbackLimits.BODY_MAX),
                )
                // version and os are sent as separate arguments only when diagnostics exist, each
                // cut to 100 characters.
                if (diagnostics != null) {
                    put(
                        "version",
                        diagnostics.appVersion.take(FeedbackLimits.FIELD_MAX),
                    )
                    put("os", diagnostics.os.take(FeedbackLimits.FIELD_MAX))
                }
            }

        /**
         * MCP JSON-RPC 응답 래퍼 → [FeedbackResult].
         * 서버 거부 `result.isError == true` + content JSON text `error` 코드(row 없음).
         * 최상위 `error`가 있으면 실패.
         */
        fun parseResult(raw: String): FeedbackResult {
            // A body that is neither a JSON object nor has a `data:` line returns Failed without
            // parsing.
            val payload = payloadOf(raw) ?: return FeedbackResult.Failed
            return try {
                val root =
                    json.parseToJsonElement(payload).jsonObject
                // An explicit `"error": null` also counts, because it parses to JsonNull rather
                // than Kotlin null.
                if (root["error"] != null) return FeedbackResult.Failed
                val result = (root["result"] as? JsonObject) ?: return FeedbackResult.Failed
                // A missing, false or non-boolean isError counts as success. An isError that is an
                // object or array throws in jsonPrimitive and ends in the catch.
                val isError = result["isError"]?.jsonPrimitive?.booleanOrNull == true
                if (!isError) return FeedbackResult.Sent
                // A missing or unparseable error code maps to Failed.
                resultOfErrorCode(errorCodeOf(result))
            } catch (_: Exception) {
                FeedbackResult.Failed
            }
        }

        /** 응답 바디에서 JSON 페이로드 추출 — 평문 또는 `data: {...}` SSE 라인. `data:` 라인이 없으면 null. */
        private fun payloadOf(raw: String): String? {
            val trimmed = raw.trim()
            // A body already starting with "{" is taken as plain JSON, and no SSE scan is done.
            if (trimmed.startsWith("{")) return trimmed
            // SSE — 처음 `data:` 라인.
            val sseLine = trimmed.lineSequence().firstOrNull { it.startsWith("data:") }
            // Only the first `data:` line is used, and later events are ignored. A bare "data:"
            // gives an empty string, which fails parsing and becomes Failed.
            return sseLine?.removePrefix("data:")?.trim()
        }

        /** `{result:{content:[{type:'text', text:'{"error":"<code>"}'}]}}` 에서 `error` 코드 추출. */
        private fun errorCodeOf(result: JsonObject): String? {
            // Only the first content element is inspected, and it must be an object with a string
            // text field.
            val content = result["content"] as? JsonArray ?: return null
            val first = content.firstOrNull() as? JsonObject ?: return null
            val text = (first["text"] as? JsonPrimitive)?.contentOrNull ?: return null
            // Text that is not a JSON object, or has no string `error`, gives null instead of
            // throwing.
            return runCatching {
                (json.parseToJsonElement(text).jsonObject["error"] as? JsonPrimitive)?.contentOrNull
            }.getOrNull()
        }

        /** 서버 `error` 코드를 [FeedbackResult]에 매핑. */
        private fun resultOfErrorCode(code: String?): FeedbackResult =
            when (code) {
                "rate_limited" -> FeedbackResult.RateLimited
                // 인증/권한 거부 → 이용 불가.
                "unauthorized", "forbidden" -> FeedbackResult.Unavailable
                else -> FeedbackResult.Failed
            }
    }
}
