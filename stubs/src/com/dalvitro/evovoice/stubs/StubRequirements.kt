/*
 * Stand-in (not part of the app, not the real server) for the requirement-set part of the voice API
 * at https://api.example: requirement sets per account (StubAuth.account), their linked recordings
 * with an analysis that moves pending -> processing -> done over the set's polls, items derived from
 * the linked recordings' stand-in transcript lines (StubRecordings; requirement extraction can't be
 * had, so each line becomes one item, at its transcript segment's time), item patches, fixed versions,
 * and project requests (permits) that move pending -> processing -> done over list polls, ending with
 * a result link to a plain page that names what the request was for.
 * Settings: [disabled] answers 503 requirements_disabled everywhere, [conflict] answers item patches 409,
 * [stuck] holds every analysis where it is.
 */
package com.dalvitro.evovoice.stubs

import java.time.Instant
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

object StubRequirements {
    @Volatile var disabled = false
    @Volatile var conflict = false
    @Volatile var stuck = false

    class Item(
        val id: String, var content: String, val speaker: String, val recordingId: String, val at: String,
        val kind: String, var state: String, var openQuestion: String?, var revision: String?,
    ) {
        fun copy() = Item(id, content, speaker, recordingId, at, kind, state, openQuestion, revision)
    }
    class Link(val recordingId: String, var status: String = "pending", var error: String? = null)
    class Version(val number: Int, val by: String, val at: String, val items: List<Item>)
    class ReqSet(val id: String, val account: String, val name: String) {
        val links = mutableListOf<Link>()
        val items = mutableListOf<Item>()
        val versions = mutableListOf<Version>()
    }
    class Permit(val id: String, val account: String, val setId: String, val version: Int, var status: String = "pending")

    private val ids = AtomicInteger()
    private val sets = mutableListOf<ReqSet>()
    private val permits = mutableListOf<Permit>()
    private const val BASE = "/api/voice/requirement-sets"

    private var registered = false

    @Synchronized
    fun register() {
        if (registered) return
        registered = true
        StubServer.register { r -> if (r.host == "api.example") synchronized(this) { handle(r) } else null }
    }

    private fun json(status: Int, body: JsonElement) = StubResponse.json(status, body.toString())
    private fun error(status: Int, code: String) = StubResponse.json(status, """{"error":"$code"}""")

    private fun handle(r: StubRequest): StubResponse? {
        val parts = r.path.removePrefix("/").split('/')
        val sets = r.path.startsWith(BASE)
        val result = r.path.startsWith("/builds/")
        if (!sets && !result && !r.path.startsWith("/api/voice/project-requests")) return null
        if (disabled) return error(503, "requirements_disabled")
        if (result) return build(parts.getOrNull(1))
        val account = StubAuth.account(r) ?: return error(401, "unauthorized")
        val body = runCatching { Json.parseToJsonElement(r.text).jsonObject }.getOrNull() ?: JsonObject(emptyMap())
        if (!sets) return permitsRoute(r, parts.drop(3), account)
        val set = parts.getOrNull(3)?.let { id -> this.sets.find { it.id == id && it.account == account } }
        return when {
            parts.size == 3 && r.method == "GET" -> json(200, buildJsonObject {
                put("sets", buildJsonArray {
                    this@StubRequirements.sets.filter { it.account == account }.forEach { s ->
                        add(buildJsonObject {
                            put("id", s.id); put("name", s.name)
                            put("recordingCount", s.links.size); put("itemCount", s.items.count { it.state != "dropped" })
                        })
                    }
                })
            })
            parts.size == 3 && r.method == "POST" -> {
                val name = body["name"]?.jsonPrimitive?.content?.trim().orEmpty()
                if (name.isEmpty()) return error(400, "invalid_name")
                val s = ReqSet("set-${ids.incrementAndGet()}", account, name)
                this.sets += s
                json(201, setJson(s))
            }
            set == null -> error(404, "not_found")
            parts.size == 4 && r.method == "GET" -> { analyse(set, account); json(200, setJson(set)) }
            parts.size == 4 && r.method == "DELETE" -> { this.sets.remove(set); StubResponse(204) }
            parts.getOrNull(4) == "recordings" -> linkRoute(r, set, account, parts.getOrNull(5), body)
            parts.getOrNull(4) == "items" && r.method == "PATCH" -> {
                val item = set.items.find { it.id == parts.getOrNull(5) } ?: return error(404, "not_found")
                if (conflict) return error(409, "conflict")
                patch(item, body) ?: return error(400, "invalid_patch")
                json(200, itemJson(item))
            }
            parts.getOrNull(4) == "versions" -> versionRoute(r, set, account, parts.drop(5))
            else -> null
        }
    }

    private fun linkRoute(r: StubRequest, set: ReqSet, account: String, id: String?, body: JsonObject): StubResponse? = when {
        r.method == "POST" && id == null -> {
            val rid = body["recordingId"]?.jsonPrimitive?.content.orEmpty()
            val rec = StubRecordings.get(account, rid)
            when {
                rec == null -> error(404, "not_found")
                set.links.any { it.recordingId == rid } -> error(409, "already_linked")
                rec.status != "done" -> error(409, "transcript_not_ready")
                else -> { set.links += Link(rid); StubResponse(201) }
            }
        }
        r.method == "DELETE" && id != null -> {
            if (!set.links.removeIf { it.recordingId == id }) error(404, "not_found")
            else { set.items.removeIf { it.recordingId == id }; StubResponse(204) }
        }
        else -> null
    }

    /** One analysis step per poll; a done link adds one item per transcript line of its recording. */
    private fun analyse(set: ReqSet, account: String) {
        if (stuck) return
        for (link in set.links) {
            when (link.status) {
                "pending" -> link.status = "processing"
                "processing" -> {
                    val rec = StubRecordings.get(account, link.recordingId)
                    if (rec == null || rec.status != "done" || rec.lines.isEmpty()) {
                        link.status = "failed"; link.error = "no_transcript"
                    } else {
                        link.status = "done"
                        rec.lines.forEachIndexed { n, line ->
                            // The time of the stand-in transcript's segment this line is.
                            val s = StubVoiceApi.segmentStart(rec, n).toInt()
                            val question = line.trimEnd().endsWith("?")
                            set.items += Item(
                                "item-${ids.incrementAndGet()}", line, "SPEAKER_%02d".format(n % 2), rec.id,
                                "%02d:%02d".format(s / 60, s % 60),
                                if (question) "question" else "feature", "proposed",
                                if (question) line else null,
                                line.substringBefore(", ", "").takeIf { it.isNotBlank() },
                            )
                        }
                    }
                }
            }
        }
    }

    private fun patch(item: Item, body: JsonObject): Unit? {
        if (body.size != 1) return null
        val (key, value) = body.entries.single()
        when (key) {
            "state" -> item.state = value.jsonPrimitive.content.takeIf { it in setOf("confirmed", "proposed", "dropped") } ?: return null
            "content" -> item.content = value.jsonPrimitive.content.takeIf { it.isNotBlank() } ?: return null
            "openQuestion" -> if (value is JsonNull) item.openQuestion = null else return null
            "acceptRevision" -> {
                val revision = item.revision ?: return null
                if (value.jsonPrimitive.booleanOrNull ?: return null) { item.content = revision; item.state = "revised" }
                item.revision = null
            }
            else -> return null
        }
        return Unit
    }

    private fun versionRoute(r: StubRequest, set: ReqSet, account: String, rest: List<String>): StubResponse? {
        if (r.method == "POST" && rest.isEmpty()) {
            // Nothing to fix: no confirmed item, or the same content as the last version.
            val snapshot = set.items.map { it.copy() }
            val sig = { l: List<Item> -> l.map { Triple(it.id, it.content, it.state) } }
            if (snapshot.none { it.state == "confirmed" } || set.versions.lastOrNull()?.let { sig(it.items) == sig(snapshot) } == true) {
                return error(409, "nothing_to_fix")
            }
            val v = Version(set.versions.size + 1, account, Instant.now().toString(), snapshot)
            set.versions += v
            return json(201, summaryJson(v))
        }
        if (r.method == "POST" && rest.size == 2 && rest[1] == "project-requests") {
            val number = rest[0].toIntOrNull()
            if (set.versions.none { it.number == number }) return error(404, "not_found")
            if (permits.any { it.setId == set.id && it.version == number && it.status in setOf("pending", "processing", "done") }) {
                return error(409, "exists")
            }
            val p = Permit("req-${ids.incrementAndGet()}", account, set.id, number!!)
            permits += p
            return json(201, permitJson(p))
        }
        val v = set.versions.find { it.number == rest.singleOrNull()?.toIntOrNull() } ?: return error(404, "not_found")
        val all = r.query["includeDropped"] == "true"
        return json(200, buildJsonObject {
            put("number", v.number); put("confirmedBy", v.by); put("confirmedAt", v.at)
            put("items", buildJsonArray { v.items.filter { all || it.state != "dropped" }.forEach { add(itemJson(it)) } })
        })
    }

    private fun permitsRoute(r: StubRequest, rest: List<String>, account: String): StubResponse? {
        val mine = permits.filter { it.account == account }
        return when {
            rest.isEmpty() && r.method == "GET" -> {
                mine.forEach { p -> p.status = mapOf("pending" to "processing", "processing" to "done")[p.status] ?: p.status }
                json(200, buildJsonObject { put("requests", buildJsonArray { mine.forEach { add(permitJson(it)) } }) })
            }
            rest.size == 2 && rest[1] == "revoke" && r.method == "POST" -> {
                val p = permits.find { it.id == rest[0] } ?: return error(404, "not_found")
                when {
                    p.account != account -> error(403, "not_owner")
                    p.status != "pending" -> error(409, "too_late")
                    else -> { p.status = "canceled"; StubResponse(204) }
                }
            }
            else -> null
        }
    }

    /** A done request's result page, as its link opens it in a browser (no sign-in there): what it was built from. */
    private fun build(id: String?): StubResponse {
        val p = permits.find { it.id == id && it.status == "done" } ?: return StubResponse.text(404, "No such result")
        val set = sets.find { it.id == p.setId }?.name ?: p.setId
        return StubResponse.text(200, "Project request ${p.id}\nRequirement set: $set\nVersion: ${p.version}\n")
    }

    private fun permitJson(p: Permit) = buildJsonObject {
        put("requestId", p.id); put("requirementSetId", p.setId); put("version", p.version); put("status", p.status)
        if (p.status == "done") put("resultUrl", "https://api.example/builds/${p.id}")
    }

    private fun summaryJson(v: Version) = buildJsonObject {
        put("number", v.number); put("confirmedBy", v.by); put("confirmedAt", v.at)
        put("itemCount", v.items.count { it.state != "dropped" })
    }

    private fun itemJson(i: Item) = buildJsonObject {
        put("id", i.id); put("content", i.content); put("speaker", i.speaker)
        put("evidences", buildJsonArray { add(buildJsonObject { put("recordingId", i.recordingId); put("at", i.at) }) })
        put("kind", i.kind); put("state", i.state); put("openQuestion", i.openQuestion)
        i.revision?.let { put("revisionCandidate", buildJsonObject { put("content", it) }) }
    }

    private fun setJson(s: ReqSet) = buildJsonObject {
        put("id", s.id); put("name", s.name)
        put("recordings", buildJsonArray {
            s.links.forEach { l -> add(buildJsonObject { put("recordingId", l.recordingId); put("status", l.status); put("error", l.error) }) }
        })
        put("items", buildJsonArray { s.items.forEach { add(itemJson(it)) } })
        put("versions", buildJsonArray { s.versions.forEach { add(summaryJson(it)) } })
    }
}
