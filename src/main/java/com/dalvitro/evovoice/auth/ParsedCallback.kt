package com.dalvitro.evovoice.auth

import java.net.URI

/**
 * The authorization redirect split into scheme, path and query.
 */
class ParsedCallback(
    val scheme: String,
    /** The raw path; empty when the URI has none. */
    val path: String,
    /** The raw query, still percent-encoded. */
    val query: String?
) {
    companion object {
        /** `null` unless `raw` is a URI carrying a scheme and no authority. */
        fun parse(raw: String?): ParsedCallback? {
            if (raw.isNullOrEmpty()) return null
            return try {
                val uri = URI(raw)
                val scheme = uri.scheme ?: return null
                // A callback with an authority (`//host`) is refused.
                if (uri.rawAuthority != null) return null
                ParsedCallback(scheme, uri.rawPath ?: "", uri.rawQuery)
            } catch (e: Exception) {
                null // not a URI at all
            }
        }
    }
}
