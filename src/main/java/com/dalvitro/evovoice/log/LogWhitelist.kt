package com.dalvitro.evovoice.log

/**
 * The app-side log allowlist: exactly the enumerated fields, nothing else. Anything else is
 * refused, never silently accepted.
 */
object LogWhitelist {
    /** The only field names that may ever appear on a log line. */
    val KEYS: List<String> = listOf(
        "outcome", "error_code", "http_class",
        "state", "retry_band", "size_band", "duration_bucket", "item_count_band",
        "has_audio", "has_transcript", "is_signed_in", "app_build", "stage",
    )

    /**
     * outcome and error_code share this one vocabulary, so any LogCode is valid in either field.
     */
    private val CODES: Set<String> = LogCode.values().map { it.wire }.toSet()
    /**
     * This matches Boolean.toString output exactly. "True", "1" or "yes" are refused.
     */
    private val BOOLEANS: Set<String> = setOf("true", "false")

    /** Closed-vocabulary fields -> their allowed values (everything except the open `app_build`). */
    private val CLOSED: Map<String, Set<String>> = mapOf(
        "outcome" to CODES,
        "error_code" to CODES,
        "http_class" to HttpClass.values().map { it.wire }.toSet(),
        "state" to LogState.values().map { it.wire }.toSet(),
        "retry_band" to CountBand.values().map { it.wire }.toSet(),
        "size_band" to SizeBand.values().map { it.wire }.toSet(),
        "duration_bucket" to DurationBucket.values().map { it.wire }.toSet(),
        "item_count_band" to CountBand.values().map { it.wire }.toSet(),
        "has_audio" to BOOLEANS,
        "has_transcript" to BOOLEANS,
        "is_signed_in" to BOOLEANS,
        "stage" to LogStage.values().map { it.wire }.toSet(),
    )

    /** Whether [value] is allowed for the allowlisted [key]. Unknown keys -> false. */
    fun valueAllowed(key: String, value: String): Boolean = when (key) {
        // The one open field: must parse as an app build.
        "app_build" -> AppBuild.parse(value) != null
        // Every closed field admits exactly its closed set.
        else -> CLOSED[key]?.contains(value) == true
    }

    /** Violations (reason-code strings) for a whole wire map — keys or values not allowlisted. */
    fun violations(fields: Map<String, String>): List<String> =
        fields.flatMap { (key, value) ->
            when {
                // An unknown key is reported before its value is looked at, so each field gives at
                // most one violation. Reason codes name the key but never echo the value.
                key !in KEYS -> listOf("key_not_allowed:$key")
                // KEYS and CLOSED plus app_build must stay in step. A key added only to KEYS would
                // fail every value here.
                !valueAllowed(key, value) -> listOf("value_not_allowed:$key")
                else -> emptyList()
            }
        }
}
