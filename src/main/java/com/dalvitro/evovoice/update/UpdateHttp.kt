package com.dalvitro.evovoice.update

import java.io.File

/** The update channel's transport: [NotFoundException] for 404/410, [TooLargeException] past the cap, IOException otherwise. */
interface UpdateHttp {
    fun getText(url: String, maxBytes: Int): String
    fun getBytes(url: String, maxBytes: Int): ByteArray
    fun download(url: String, dest: File, maxBytes: Long)
}
