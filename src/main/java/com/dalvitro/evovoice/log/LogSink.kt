package com.dalvitro.evovoice.log

/** Where an emitted line goes. */
fun interface LogSink {
    /**
     * SafeLog calls this once per admitted event with a single space-separated key=value line.
     */
    fun write(line: String)
}
