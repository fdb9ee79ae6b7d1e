package com.dalvitro.evovoice.auth

import java.io.ByteArrayOutputStream
import java.io.InputStream

/** Reads [input] to its end; null when it holds more than [max] bytes. */
fun readAtMost(input: InputStream, max: Int): ByteArray? {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val n = input.read(buffer)
        if (n < 0) return out.toByteArray()
        if (out.size() + n > max) return null
        out.write(buffer, 0, n)
    }
}
