package com.dalvitro.evovoice.log

/**
 * The only sanctioned app-side log seam: a typed [LogEvent] or a raw wire map is checked
 * against [LogWhitelist] and a line is written ONLY if every field is allowlisted with an allowed
 * value. A violating map is refused wholesale (and emits nothing).
 */
object SafeLog {
    /** Where a written line goes — Android logcat by default; substitutable. */
    @Volatile
    var sink: LogSink = AndroidLogSink

    /** Emits [event] if it is admissible. Returns true iff a line was written. */
    fun emit(event: LogEvent): Boolean = emitWire(event.toWire())

    /**
     * Emits a raw wire map if every key/value is allowlisted; writes a single `key=value` line and
     * returns true, or refuses the whole map and returns false. An empty map is refused too.
     */
    fun emitWire(fields: Map<String, String>): Boolean {
        // The whole map is checked before anything is written, so one bad field suppresses the
        // entire line, never just part of it.
        if (fields.isEmpty() || LogWhitelist.violations(fields).isNotEmpty()) return false
        // sink is @Volatile, so a replacement sink set on another thread is picked up here.
        sink.write(fields.entries.joinToString(" ") { (key, value) -> "$key=$value" })
        return true
    }
}
