package com.dalvitro.evovoice.log

/**
 * A typed, fixed-vocabulary event. Every field here is either absent or one of a closed set —
 * never free text. There is no general-purpose "add a field" escape hatch: a new field needs a new
 * named property. Build one with [build].
 */
class LogEvent private constructor(
    val outcome: LogCode?,
    val errorCode: LogCode?,
    val httpClass: HttpClass?,
    val state: LogState?,
    val retryBand: CountBand?,
    val sizeBand: SizeBand?,
    val durationBucket: DurationBucket?,
    val itemCountBand: CountBand?,
    val hasAudio: Boolean?,
    val hasTranscript: Boolean?,
    val isSignedIn: Boolean?,
    val appBuild: AppBuild?,
    /** Which user-initiated operation the line concerns (`stage`); see [LogStage]. */
    val stage: LogStage?,
) {
    /** The wire representation: allowlisted key -> allowed value, present fields only. */
    fun toWire(): Map<String, String> = buildMap {
        // buildMap keeps insertion order, so fields appear on the emitted line in this order.
        // Every key here must also be in LogWhitelist.KEYS, or SafeLog refuses the whole event.
        outcome?.let { put("outcome", it.wire) }
        errorCode?.let { put("error_code", it.wire) }
        httpClass?.let { put("http_class", it.wire) }
        state?.let { put("state", it.wire) }
        retryBand?.let { put("retry_band", it.wire) }
        sizeBand?.let { put("size_band", it.wire) }
        durationBucket?.let { put("duration_bucket", it.wire) }
        itemCountBand?.let { put("item_count_band", it.wire) }
        // Booleans become "true" or "false" through toString, which is exactly the set
        // LogWhitelist admits for these fields.
        hasAudio?.let { put("has_audio", it.toString()) }
        hasTranscript?.let { put("has_transcript", it.toString()) }
        isSignedIn?.let { put("is_signed_in", it.toString()) }
        // app_build is the one open field. LogWhitelist checks its value with AppBuild.parse
        // instead of against a closed set.
        appBuild?.let { put("app_build", it.wire) }
        stage?.let { put("stage", it.wire) }
    }

    class Builder {
        private var outcome: LogCode? = null
        private var errorCode: LogCode? = null
        private var httpClass: HttpClass? = null
        private var state: LogState? = null
        private var retryBand: CountBand? = null
        private var sizeBand: SizeBand? = null
        private var durationBucket: DurationBucket? = null
        private var itemCountBand: CountBand? = null
        private var hasAudio: Boolean? = null
        private var hasTranscript: Boolean? = null
        private var isSignedIn: Boolean? = null
        private var appBuild: AppBuild? = null
        private var stage: LogStage? = null

        /**
         * Each setter returns the same builder, and setting a field twice keeps the last value.
         */
        fun outcome(v: LogCode) = apply { outcome = v }
        fun errorCode(v: LogCode) = apply { errorCode = v }
        fun httpClass(v: HttpClass) = apply { httpClass = v }
        fun state(v: LogState) = apply { state = v }
        fun retryBand(v: CountBand) = apply { retryBand = v }
        fun sizeBand(v: SizeBand) = apply { sizeBand = v }
        fun durationBucket(v: DurationBucket) = apply { durationBucket = v }
        fun itemCountBand(v: CountBand) = apply { itemCountBand = v }
        fun hasAudio(v: Boolean) = apply { hasAudio = v }
        fun hasTranscript(v: Boolean) = apply { hasTranscript = v }
        fun isSignedIn(v: Boolean) = apply { isSignedIn = v }
        /**
         * Unlike the other setters, this one takes null. A null build simply leaves app_build off
         * the line.
         */
        fun appBuild(v: AppBuild?) = apply { appBuild = v }
        fun stage(v: LogStage) = apply { stage = v }

        fun build(): LogEvent = LogEvent(
            outcome, errorCode, httpClass, state, retryBand, sizeBand, durationBucket, itemCountBand,
            hasAudio, hasTranscript, isSignedIn, appBuild, stage,
        )
    }

    companion object {
        /**
         * Fields never set stay null and are left out of toWire. An event with nothing set gives
         * an empty map, which SafeLog refuses.
         */
        inline fun build(block: Builder.() -> Unit): LogEvent = Builder().apply(block).build()
    }

    // Deliberately uninformative: never echoes the field values.
    override fun toString(): String = "LogEvent"
}
