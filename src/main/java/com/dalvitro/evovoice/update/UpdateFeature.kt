package com.dalvitro.evovoice.update

/** The app's update surface; callbacks arrive on the UI thread. */
interface UpdateFeature {
    val baseUrl: String?
    val enabled: Boolean
    val canInstall: Boolean
    fun schedule(settings: AutoUpdateSettings)
    fun check(onResult: (UpdateCheck) -> Unit)
    fun checkAtStart(onResult: (UpdateCheck, ready: String?) -> Unit)
    fun findDownloaded(onResult: (UpdateCheck, ready: String?) -> Unit)
    fun openUpdatePage()
    fun install(version: String, onState: (InstallState) -> Unit)
    fun close()
}
