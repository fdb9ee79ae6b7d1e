package com.dalvitro.evovoice.upload

import com.dalvitro.evovoice.auth.HttpResponse
import java.io.IOException

/** The HTTP transport used by [VoiceCaller]. */
fun interface VoiceHttp {
    @Throws(IOException::class)
    fun send(request: VoiceRequest): HttpResponse
}
