package com.dalvitro.evovoice.update

data class LatestVersion(val version: String, val versionCode: Int) {
    /**
     * Depends only on version matching RELEASE_VERSION; versionCode is ignored.
     */
    val isRelease: Boolean get() = RELEASE_VERSION.matches(version)
}
