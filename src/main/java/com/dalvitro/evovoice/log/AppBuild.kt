package com.dalvitro.evovoice.log

/**
 * App build for the `app_build` log field: the leading `major.minor` taken from the app's
 * versionName.
 */
class AppBuild private constructor(val wire: String) {

    override fun toString(): String = "AppBuild($wire)"

    companion object {
        /**
         * Three digits, a dot and three digits is at most 7 characters, so MAX_LENGTH rejects
         * nothing FORMAT accepts.
         */
        const val PATTERN = "^[0-9]{1,3}\\.[0-9]{1,3}$"
        const val MAX_LENGTH: Int = 7
        private val FORMAT = Regex(PATTERN)

        // Leading `major.minor` prefix only; any trailing text is ignored.
        private val LEADING = Regex("^([0-9]{1,3})\\.([0-9]{1,3})")

        /** Validating ctor: returns null on non-conformance. */
        fun parse(text: String): AppBuild? =
            if (text.length <= MAX_LENGTH && FORMAT.matches(text)) AppBuild(text) else null

        /** Trim the minor from an opaque versionName like `"1.0.1-dev"`; null if none. */
        fun fromVersionName(versionName: String): AppBuild? {
            val m = LEADING.find(versionName) ?: return null
            // Example: "12.3.4-beta" yields "12.3"; "1234.5" gives null because LEADING needs the
            // dot within three digits.
            return parse("${m.groupValues[1]}.${m.groupValues[2]}")
        }
    }
}
