package com.dalvitro.evovoice.upload

/** A single attempt's input. The bearer is fetched per-attempt so a re-login is picked up. */
class VoiceRequest(
    val method: String,
    val url: String,
    val bearer: String,
    val contentType: String?,
    val body: ByteArray?,       // null = no body
    /** Value for the Accept header; `null` = none given. */
    val accept: String? = null,
) {
    override fun toString() = "VoiceRequest($method)"
}
