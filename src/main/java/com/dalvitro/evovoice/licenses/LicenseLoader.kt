package com.dalvitro.evovoice.licenses

import android.content.res.Resources
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * Reader for the bundled aboutlibraries raw resource: reads at most [LicenseList.MAX_CHARS]
 * characters, then hands the text to [LicenseList.parse]. Any failure yields null.
 */
object LicenseLoader {
    fun load(resources: Resources, packageName: String): List<LicenseEntry>? {
        return try {
            val id = resources.getIdentifier("aboutlibraries", "raw", packageName)
            // `getIdentifier` returns 0 when no such resource exists.
            if (id == 0) return null
            val text = resources.openRawResource(id).use { stream ->
                val reader = BufferedReader(InputStreamReader(stream, Charsets.UTF_8))
                val buf = CharArray(8 * 1024)
                val out = StringBuilder()
                while (true) {
                    val n = reader.read(buf)
                    if (n < 0) break
                    out.appendRange(buf, 0, n)
                    // This check runs after each chunk, so at most one buffer beyond MAX_CHARS is
                    // read. `use` still closes the stream when load returns here.
                    if (out.length > LicenseList.MAX_CHARS) return null // cap the read
                }
                out.toString()
            }
            LicenseList.parse(text)
        } catch (e: Exception) {
            null
        }
    }
}
