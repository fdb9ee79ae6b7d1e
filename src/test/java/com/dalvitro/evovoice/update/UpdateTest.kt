/*
 * Drives the update feature under Robolectric against a local stub server and update channel. The
 * tests cover checking for a newer build, downloading and verifying it, requesting install
 * permission, launching the installer, choosing the start-up banner and scheduling a background
 * download job. Each instance registers the channel and starts the server, and reset restores a
 * signed, untampered build of v before every test, so each test can freely change the version,
 * signature and tamper flags. Callbacks write into local variables that await polls while draining
 * the main looper. A feature built for release cannot verify the stub's signatures; one given
 * testKey can.
 */
package com.dalvitro.evovoice.update

import android.app.Activity
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import com.dalvitro.evovoice.auth.SharedPreferencesStore
import com.dalvitro.evovoice.device.ApkInstaller
import com.dalvitro.evovoice.stubs.StubServer
import com.dalvitro.evovoice.stubs.StubUpdateChannel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    // Started per instance: in @BeforeClass the server would take the JDK's TLS before Robolectric's
    // Conscrypt provider is in place, and its handshakes then fail.
    init { StubUpdateChannel.register(); StubServer.start() }

    /**
     * A real started Activity supplies the Context, package manager and system services whose
     * shadows the tests adjust.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * This is a getter, so each use asks ApkInstaller again for the download directory.
     */
    private val dir get() = ApkInstaller.downloadDir(activity)
    /**
     * Construction throws if UpdateConfig has no base URL, since every client and banner check
     * here needs one.
     */
    private val base = UpdateConfig.baseUrl!!
    // The stand-in channel's own key, handed over by the tests only.
    private val testKey = UpdateSigning(listOf(StubUpdateChannel.publicKeyB64), required = true)
    /**
     * Version code 514 is the number after the last dot, as versionParsingAndComparison asserts.
     */
    private val v = "0.0.1-dev.514"

    @Before fun reset() { StubUpdateChannel.version = v; StubUpdateChannel.signed = true; StubUpdateChannel.tamper = false }

    /**
     * Polls up to 1000 times. Each round runs queued main-thread work so posted callbacks fire,
     * returns the first non-null value, and otherwise sleeps 10 ms. That gives at least about ten
     * seconds before it throws.
     */
    private fun <T> await(get: () -> T?): T {
        repeat(1000) { shadowOf(Looper.getMainLooper()).idle(); get()?.let { return it }; Thread.sleep(10) }
        error("timed out")
    }

    @Test fun checkBannerAndInstall() {
        // As MainWiring builds it: the compiled-in release key, which the stand-in cannot sign for.
        val shipped = createUpdateFeature(activity)
        var check: UpdateCheck? = null
        // check reports on a callback, so the result is awaited; it names v as the newer version.
        shipped.check { check = it }
        assertEquals(v, await { check }.newerVersion)
        val states = mutableListOf<InstallState>()
        // Downloading with the release key fails signature verification, and afterwards
        // isDownloaded is false for v.
        shipped.install(v) { states += it }
        assertEquals(InstallState.Failed(UpdateFailure.SIGNATURE_INVALID), await { states.lastOrNull() })
        assertFalse(UpdateClient.isDownloaded(dir, v))

        var launched: File? = null
        // Every installer call goes to the system port except launchInstall, which records the APK
        // and reports success instead of starting an installer.
        val port = object : ApkInstallPort by ApkInstallPort.system(activity) {
            override fun launchInstall(apk: File) = true.also { launched = apk }
        }
        // signing is a function, here returning testKey, so the stub's signatures verify.
        val feature = InstallUpdateFeature(activity, installer = port, signing = { testKey })
        states.clear()
        feature.install(v) { states += it }
        // Without permission to install unknown apps, the install fails with INSTALL_PERMISSION
        // and opens the settings screen for that permission.
        assertEquals(InstallState.Failed(UpdateFailure.INSTALL_PERMISSION), await { states.lastOrNull() })
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        // Once the permission is granted, the next install reaches Launched, and the launched file
        // holds exactly the stub's APK bytes.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        states.clear()
        feature.install(v) { states += it }
        assertEquals(InstallState.Launched, await { states.lastOrNull() })
        assertEquals(StubUpdateChannel.apk().toList(), launched!!.readBytes().toList())

        var home: Pair<UpdateCheck, String?>? = null
        // checkAtStart hands back both the check and the version already downloaded, which the
        // banner policy turns into Ready for v.
        feature.checkAtStart { c, ready -> home = c to ready }
        val (c, ready) = await { home }
        val banner = UpdateBannerPolicy.banner(feature.baseUrl, c, ready)
        assertEquals(UpdateBanner.Ready(v), banner)
        var found: String? = null
        // findDownloaded reports the kept version through the second callback argument.
        feature.findDownloaded { _, r -> found = r }
        assertEquals(v, await { found })
        // With auto-install on, a Ready banner and the app in the foreground, the policy asks to
        // launch the install.
        assertTrue(UpdateBannerPolicy.shouldLaunchInstall(AutoUpdateSettings(autoInstall = true), banner, appInForeground = true))

        // Checks compare with the installed package's own code: with 514 installed, 514 is not newer.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).longVersionCode = 514
        check = null
        feature.check { check = it }
        assertEquals(UpdateState.UP_TO_DATE, await { check }.state)
    }

    @Test fun autoDownloadInTheBackground() {
        // Settings persist in a preferences store, and schedule takes them to register or cancel
        // the job.
        val prefs = AutoUpdatePrefs(SharedPreferencesStore(activity, "evo_voice_update"))
        prefs.write(AutoUpdateSettings(autoDownload = true, systemNotification = true))
        createUpdateFeature(activity).schedule(prefs.read())
        val jobs = activity.getSystemService(JobScheduler::class.java)!!
        val job = jobs.getPendingJob(UpdateDownloadScheduler.JOB_ID)!!
        // The job waits for an unmetered network and charging, repeats, survives reboot and runs
        // UpdateDownloadJobService.
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.networkType)
        assertTrue(job.isRequireCharging && job.isPeriodic && job.isPersisted)
        assertEquals(UpdateDownloadJobService::class.java.name, job.service.className)

        // runOnce checks device conditions itself and skips until charging and an unmetered
        // network are both set below.
        assertEquals(AutoDownloadRunner.Outcome.SKIPPED, UpdateDownloadJobService.runOnce(activity))
        shadowOf(activity.getSystemService(BatteryManager::class.java)).setIsCharging(true)
        val cm = activity.getSystemService(ConnectivityManager::class.java)!!
        // Marks the active network as not metered, which meets the last device condition.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) })
        // Allowed now, but the shipped key rejects the stand-in's sums: nothing kept, nothing notified.
        assertEquals(AutoDownloadRunner.Outcome.FAILED, UpdateDownloadJobService.runOnce(activity))
        assertFalse(UpdateClient.isDownloaded(dir, v))
        assertNull(prefs.lastNotifiedVersion())

        // Turning auto-download off and scheduling again leaves no pending job.
        prefs.write(AutoUpdateSettings(autoDownload = false))
        createUpdateFeature(activity).schedule(prefs.read())
        assertNull(jobs.getPendingJob(UpdateDownloadScheduler.JOB_ID))
    }

    @Test fun versionParsingAndComparison() {
        // A first line holding a dev version parses into its name and code, and the following
        // lines are ignored. Each listed input gives null, and the input is passed as the
        // assertion message so a failure names it.
        assertEquals(LatestVersion(v, 514), parseLatestVersion("$v\nnotes\n"))
        listOf("", "1.2", "latest", "0.0.1-dev.", "0.0.1-dev.5 x").forEach { assertNull(it, parseLatestVersion(it)) }
        // A plain dotted version counts as a release, and a dev build does not.
        assertTrue(LatestVersion("1.2.3", 0).isRelease && !LatestVersion(v, 514).isRelease)
        val client = UpdateClient(base, HttpsUpdateHttp(), testKey)
        // check takes the installed version code. 513 is below 514, so the result is
        // NEWER_AVAILABLE, and 514 is equal, so it is UP_TO_DATE.
        assertEquals(UpdateState.NEWER_AVAILABLE, client.check(513).state)
        assertEquals(UpdateState.UP_TO_DATE, client.check(514).state)
        // A published version that does not parse gives the unknown check rather than an
        // exception.
        StubUpdateChannel.version = "soon"
        assertEquals(UpdateCheck.unknown(), client.check(513))
        // Kept APKs are matched by the version in their file name. With 520 and 512 kept, only 520
        // is above 513, and nothing is above 520.
        File(dir, "evo-voice-0.0.1-dev.520.apk").apply { parentFile!!.mkdirs(); writeText("x") }
        File(dir, "evo-voice-0.0.1-dev.512.apk").writeText("x")
        assertEquals(520, UpdateClient.downloadedNewerThan(dir, 513)!!.versionCode)
        assertNull(UpdateClient.downloadedNewerThan(dir, 520))
    }

    @Test fun bannerAndAutoDownloadPolicies() {
        val newer = UpdateCheck(UpdateState.NEWER_AVAILABLE, LatestVersion(v, 514))
        // The banner stays None for a base URL other than the configured one, and for an
        // up-to-date check. A newer check with an older build downloaded gives Available rather
        // than Ready.
        assertEquals(UpdateBanner.None, UpdateBannerPolicy.banner("http://nexus.example/x", newer, v))
        assertEquals(UpdateBanner.None, UpdateBannerPolicy.banner(base, UpdateCheck(UpdateState.UP_TO_DATE, newer.latest), v))
        assertEquals(UpdateBanner.Available(v), UpdateBannerPolicy.banner(base, newer, "0.0.1-dev.513"))
        val ready = UpdateBanner.Ready(v)
        val on = AutoUpdateSettings(autoInstall = true)
        // Auto-install is off by default. A version already prompted for, or the app in the
        // background, also blocks the launch, but a tapped notification overrides both.
        assertFalse(UpdateBannerPolicy.shouldLaunchInstall(AutoUpdateSettings(), ready, true))
        assertFalse(UpdateBannerPolicy.shouldLaunchInstall(on, ready, true, alreadyPrompted = v))
        assertFalse(UpdateBannerPolicy.shouldLaunchInstall(on, ready, appInForeground = false))
        assertTrue(UpdateBannerPolicy.shouldLaunchInstall(on, ready, false, alreadyPrompted = v, tappedNotification = true))

        // The default settings allow auto-download. Each later case removes one requirement: an
        // unmetered network, charging, the setting, a false last flag, or a base URL.
        val good = DeviceConditions(unmeteredNetwork = true, charging = true)
        val s = AutoUpdateSettings()
        assertTrue(AutoDownloadPolicy.shouldDownload(s, base, newer, good, false))
        assertFalse(AutoDownloadPolicy.shouldDownload(s, base, newer, good.copy(unmeteredNetwork = false), false))
        assertFalse(AutoDownloadPolicy.shouldDownload(s, base, newer, good.copy(charging = false), false))
        assertFalse(AutoDownloadPolicy.shouldDownload(s.copy(autoDownload = false), base, newer, good, false))
        assertFalse(AutoDownloadPolicy.shouldDownload(s, base, newer, good, true))
        assertFalse(AutoDownloadPolicy.shouldDownload(s, null, newer, good, false))
    }

    @Test fun signatureAndHashFailClosed() {
        // Each call downloads v afresh into dir, using the given signing.
        fun download(signing: UpdateSigning) = UpdateClient(base, HttpsUpdateHttp(), signing).download(v, dir)
        fun failure(signing: UpdateSigning) = (download(signing) as UpdateClient.Result.Failure).reason
        // Both an empty key list with signing required and the shipped configuration reject the
        // stub's signature.
        assertEquals(UpdateFailure.SIGNATURE_INVALID, failure(UpdateSigning(emptyList(), required = true)))
        assertEquals(UpdateFailure.SIGNATURE_INVALID, failure(UpdateConfig.signing()))
        // Tampered content fails under testKey with HASH_MISMATCH and leaves the download
        // directory empty.
        StubUpdateChannel.tamper = true
        assertEquals(UpdateFailure.HASH_MISMATCH, failure(testKey))
        assertEquals(emptyList<String>(), dir.list()!!.toList())
        StubUpdateChannel.tamper = false
        // A clean download succeeds and is kept, so the next case can show that a signature
        // failure removes it.
        assertTrue(download(testKey) is UpdateClient.Result.Success)
        StubUpdateChannel.signed = false
        // A missing signature fails and purges what was kept.
        assertEquals(UpdateFailure.SIGNATURE_MISSING, failure(testKey))
        assertFalse(UpdateClient.isDownloaded(dir, v))
    }
}
