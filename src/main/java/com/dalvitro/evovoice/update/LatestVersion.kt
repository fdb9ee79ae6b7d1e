package com.dalvitro.evovoice.update

data class LatestVersion(val version: String, val versionCode: Int) {
    /**
     * Depends only on version matching RELEASE_VERSION; versionCode is ignored.
     */
    val isRelease: Boolean get() = RELEASE_VERSION.matches(version)
}

/** A release version name: X.Y.Z with no channel suffix. */
val RELEASE_VERSION = Regex("[0-9]+\\.[0-9]+\\.[0-9]+")

private val DEV_VERSION = Regex("[0-9]+\\.[0-9]+\\.[0-9]+-[0-9A-Za-z]+\\.([0-9]{1,9})")

/** The first line of a VERSION body (or a file's version part), "X.Y.Z-<chan>.<code>"; null if it does not parse. */
fun parseLatestVersion(text: String): LatestVersion? {
    val name = text.trim().lineSequence().firstOrNull()?.trim() ?: return null
    val m = DEV_VERSION.matchEntire(name) ?: return null
    return LatestVersion(name, m.groupValues[1].toInt())
}
