package com.dalvitro.evovoice.update

/**
 * Supplies an installer package name, or null when there is none.
 */
interface InstallerLookup {
    fun installerPackage(): String?
}
