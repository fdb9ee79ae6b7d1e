package com.dalvitro.evovoice.licenses

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Third-party OSS list → [LicenseEntry]s.
 *
 * Input is the aboutlibraries raw resource. The parser is defensive: anything not matching the
 * expected shape yields null rather than a crash, and input longer than [MAX_CHARS] is rejected.
 */
object LicenseList {

    /** Max characters accepted from a raw resource. */
    const val MAX_CHARS = 4 * 1024 * 1024

    /** Max library entries parsed. */
    const val MAX_ENTRIES = 2_000

    /**
     * Caps names, versions and unresolved licence ids so one oversized field cannot stretch the
     * About screen.
     */
    private const val MAX_FIELD = 200

    fun parse(text: String?): List<LicenseEntry>? {
        if (text.isNullOrBlank() || text.length > MAX_CHARS) return null
        return try {
            val root = Json.parseToJsonElement(text).jsonObject
            // Top-level `licenses`: id → { name, url }. Resolve id → the human `name`, falling
            // back to the id itself so the About screen never shows a blank licence.
            val byId: Map<String, String> = (root["licenses"] as? JsonObject)?.mapValues { (id, el) ->
                text(el, "name") ?: id
            } ?: emptyMap()
            // A missing `libraries` array makes the whole result null, while a missing `licenses`
            // map only leaves ids unresolved.
            val libs = root["libraries"] as? JsonArray ?: return null
            // The cap applies before entries are filtered, so dropped elements still count toward
            // MAX_ENTRIES.
            libs.asSequence()
                .take(MAX_ENTRIES)
                .mapNotNull { el ->
                    val o = el as? JsonObject ?: return@mapNotNull null
                    val name = text(o, "name") ?: text(o, "uniqueId") ?: return@mapNotNull null
                    val licenseIds: List<String> = (o["licenses"] as? JsonArray)
                        ?.mapNotNull { (it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content }
                        ?: emptyList()
                    LicenseEntry(
                        name = name,
                        version = text(o, "artifactVersion"),
                        licenses = licenseIds.map { byId[it] ?: it.take(MAX_FIELD) }.distinct(),
                    )
                }
                .sortedBy { it.name.lowercase() }
                .toList()
        } catch (e: Exception) {
            // This also covers a root that is not a JSON object, which `jsonObject` rejects.
            null // a parse failure yields null rather than a crash
        }
    }

    /** String field of a JSON object without control characters, trimmed and capped; null if missing or empty. */
    private fun text(obj: Any?, key: String): String? {
        val p = (obj as? JsonObject)?.get(key) as? JsonPrimitive ?: return null
        if (!p.isString) return null
        return p.content.filterNot { it.isISOControl() }.trim().take(MAX_FIELD).ifEmpty { null }
    }
}
