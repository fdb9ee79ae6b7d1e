package com.dalvitro.evovoice

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import com.dalvitro.evovoice.auth.AuthProfile
import com.dalvitro.evovoice.auth.LoginController
import com.dalvitro.evovoice.auth.TokenStore
import com.dalvitro.evovoice.consent.ConsentOutbox
import com.dalvitro.evovoice.consent.RecordingConsent
import com.dalvitro.evovoice.device.LocalRecordings
import com.dalvitro.evovoice.device.RecordingPlayer
import com.dalvitro.evovoice.notice.DismissedNotices
import com.dalvitro.evovoice.notice.InboxState
import com.dalvitro.evovoice.notice.LiveNoticeSource
import com.dalvitro.evovoice.notice.NoticeCopy
import com.dalvitro.evovoice.notice.NoticeInbox
import com.dalvitro.evovoice.notice.RecordingList
import com.dalvitro.evovoice.notice.SpeakerNames
import com.dalvitro.evovoice.notice.TranscriptView
import com.dalvitro.evovoice.push.PushIntents
import com.dalvitro.evovoice.push.PushPermissionPolicy
import com.dalvitro.evovoice.push.PushPrefs
import com.dalvitro.evovoice.push.PushRegistrar
import com.dalvitro.evovoice.push.PushTarget
import com.dalvitro.evovoice.requirements.RequirementsController
import com.dalvitro.evovoice.session.RecordingSessionController
import com.dalvitro.evovoice.ui.AccountPendingUi
import com.dalvitro.evovoice.ui.InboxUi
import com.dalvitro.evovoice.update.AutoUpdatePrefs
import com.dalvitro.evovoice.update.AutoUpdateSettings
import com.dalvitro.evovoice.update.InstallState
import com.dalvitro.evovoice.update.UpdateBanner
import com.dalvitro.evovoice.update.UpdateBannerPolicy
import com.dalvitro.evovoice.update.UpdateFeature
import java.time.ZoneId
import java.util.concurrent.Executors

class MainActivity : ComponentActivity() {

    private lateinit var login: LoginController
    private lateinit var tokens: TokenStore
    private lateinit var inbox: NoticeInbox
    private lateinit var recordings: RecordingList
    private lateinit var updates: UpdateFeature
    private lateinit var autoUpdatePrefs: AutoUpdatePrefs
    // The version auto-install has already been launched for this run, so a
    // refresh that republishes the same Ready banner cannot re-launch the
    // unattended installer on its own.
    private var autoInstallPrompted: String? = null
    // Set when an install is requested from a notification; cleared once the
    // install launches.
    private var installRequestedByNotification = false
    private lateinit var pushRegistrar: PushRegistrar
    private lateinit var pushPrefs: PushPrefs
    // A push deep link held until sign-in resolves.
    private var pendingPushTarget: PushTarget? = null
    private lateinit var dismissedNotices: DismissedNotices
    private lateinit var speakerNames: SpeakerNames
    private lateinit var recordingConsent: RecordingConsent
    private lateinit var consentOutbox: ConsentOutbox
    private lateinit var localRecordings: LocalRecordings
    private var player: RecordingPlayer? = null
    private lateinit var requirements: RequirementsController
    private val sessionWorker = Executors.newSingleThreadExecutor()
    private val transcriptWorker = Executors.newSingleThreadExecutor()
    private lateinit var notificationPermissionLauncher: ActivityResultLauncher<String>
    private lateinit var pushPermissionLauncher: ActivityResultLauncher<String>
    private val handler = Handler(Looper.getMainLooper())

    private var session: RecordingSessionController? = null
    private var transcript: TranscriptView? = null
    private var visible = false

    private fun scheduleTimer() {
        // Clears every pending callback on this handler so only one tick chain runs; scheduling
        // again never stacks a second timer.
        handler.removeCallbacksAndMessages(null)
        // An invisible activity posts nothing, so the chain stops until this is called again.
        if (!visible) return
        when (screen) {
            // Each tick runs on a worker so its work never blocks the UI.
            Screen.Recording -> {
                val s = session ?: return
                // Each tick is one second after the previous one was handed off, not after its
                // work ends. The single-thread worker runs queued ticks in order.
                handler.postDelayed({
                    sessionWorker.execute {
                        s.tick(now())
                        publishSession(s)
                        handleExpiry(s)
                    }
                    // Runs on the main thread and reads the current screen, session and transcript
                    // again, so a screen change ends or redirects the chain.
                    scheduleTimer()
                }, 1_000L)
            }
            is Screen.Transcript -> {
                val tv = transcript ?: return
                handler.postDelayed({
                    transcriptWorker.execute {
                        tv.tick(now())
                        publishTranscript(tv)
                        checkTranscriptAuth(tv)
                    }
                    scheduleTimer()
                }, 1_000L)
            }
            else -> Unit
        }
    }

    private fun openSettings() {
        screen = Screen.Settings
        askNotificationPermissionForDefaultOn()
        localCleared = null
        consentGiven = recordingConsent.isCurrent()
        consentWithdrawn = false
        refreshLocal()
        // Each visit to settings starts from Idle, so the previous install outcome is not shown.
        installState = InstallState.Idle
        checkForUpdate()
    }

    internal fun checkForUpdate() {
        if (!updates.enabled) return
        // Cleared first so a stale result is not shown while the new check runs.
        settingsUpdate = null
        updates.check { result -> settingsUpdate = result }
    }

    /** The check at start that decides the home-screen banner. */
    private fun checkForUpdateAtStart() {
        if (!updates.enabled) return
        updates.checkAtStart { result, ready ->
            homeUpdate = result
            homeDownloaded = ready
            launchAutoInstallIfDue()
        }
    }

    private fun restoreDownloadedUpdate() {
        if (!updates.enabled) return
        updates.findDownloaded { check, ready ->
            homeUpdate = check
            homeDownloaded = ready
            launchAutoInstallIfDue()
        }
    }

    /**
     * Launches the system installer on its own, once per release, while the
     * app is visible and auto-install is on. The banner button is the same
     * installer, for when this did not fire or was turned off.
     */
    private fun launchAutoInstallIfDue() {
        val ready = UpdateBannerPolicy.banner(baseUrl = updates.baseUrl, available = homeUpdate, downloadedVersion = homeDownloaded)
        val fromNotification = installRequestedByNotification
        // The flag is read before the check and cleared only if the install goes ahead, so a
        // refused attempt keeps the notification request.
        if (!UpdateBannerPolicy.shouldLaunchInstall(autoUpdate, ready, visible, autoInstallPrompted, fromNotification)) return
        installRequestedByNotification = false
        // Recorded before launching, so a refresh with the same Ready version is refused.
        autoInstallPrompted = (ready as UpdateBanner.Ready).version
        installFromBanner()
    }

    /**
     * Below API 33 the permission is not a runtime permission, so it is never reported missing.
     */
    private fun notificationPermissionMissing(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED

    /**
     * The notification switch turned on asks the operating system for the
     * permission it needs when it is missing; otherwise the setting is saved.
     */
    internal fun onSystemNotificationChange(on: Boolean) {
        // Turning off, or turning on with the permission already granted, saves at once. Otherwise
        // only the permission request starts and nothing is saved here.
        if (!on || !notificationPermissionMissing()) {
            saveAutoUpdate(autoUpdate.copy(systemNotification = on))
        } else {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    // Asks for the notification permission when system notifications are on
    // but the app cannot post them.
    private fun askNotificationPermissionForDefaultOn() {
        if (!updates.enabled || !autoUpdate.systemNotification || !notificationPermissionMissing()) return
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun saveAutoUpdate(next: AutoUpdateSettings) {
        // Computed before autoUpdate is replaced. It is true only for the off-to-on change, not
        // when auto-install stays on.
        val switchedOn = next.autoInstall && !autoUpdate.autoInstall
        autoUpdate = next
        autoUpdatePrefs.write(next)
        updates.schedule(next)
        // Turning auto-install on with an update already waiting tries the
        // install right away.
        if (switchedOn) launchAutoInstallIfDue()
    }

    internal fun installFromBanner() {
        // installUpdate reads settingsUpdate, so the home-screen check result is copied there
        // first.
        settingsUpdate = homeUpdate
        installUpdate()
    }

    internal fun installUpdate() {
        if (!updates.enabled || !updates.canInstall) return
        val version = settingsUpdate?.newerVersion ?: return
        // A second tap while downloading does nothing.
        if (installState == InstallState.Downloading) return
        // Set before the asynchronous install call, so a repeat call in between is also refused.
        installState = InstallState.Downloading
        updates.install(version) { state -> installState = state }
    }

    /**
     * After a successful sign-in on a push-enabled build: ask for the notification
     * permission once, register the token, then apply any deep link the push
     * launched the app with.
     */
    private fun onSignedInForPush() {
        askPushPermission()
        registerPush()
        applyPendingPush()
    }

    private fun registerPush() {
        pushRegistrar.registerCurrent { caller() }
    }

    private fun askPushPermission() {
        val ask = PushPermissionPolicy.shouldAsk(
            enabled = pushRegistrar.enabled,
            sdkInt = Build.VERSION.SDK_INT,
            granted = !notificationPermissionMissing(),
            alreadyAsked = pushPrefs.permissionAsked(),
        )
        if (!ask) return
        // Marked before the prompt opens, so the prompt is not shown again whatever the user
        // answers.
        pushPrefs.markPermissionAsked()
        pushPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Unregisters the token before tokens are cleared, so sign-out stops pushes. */
    private fun unregisterPushForSignOut() {
        if (!pushRegistrar.enabled) return
        // With no profile, no matching target or no stored token, nothing is unregistered and
        // sign-out carries on.
        val apiBase = tokens.profile()?.let { MainWiring.targets.targetFor(it)?.apiBaseUrl } ?: return
        val accessToken = tokens.load()?.accessToken ?: return
        pushRegistrar.unregisterAfterSignOut(apiBase, accessToken)
    }

    private fun handlePushIntent(intent: Intent?) {
        val target = PushIntents.targetOf(intent) ?: return
        intent?.let(PushIntents::consume)
        pendingPushTarget = target
        applyPendingPush()
    }

    private fun applyPendingPush() {
        val target = pendingPushTarget ?: return
        if (!signedIn || restoring) return // retried when sign-in resolves
        // Cleared before navigating, so the same deep link is applied only once.
        pendingPushTarget = null
        // Any open transcript is left before going to the push destination.
        leaveTranscript()
        when (target) {
            PushTarget.Inbox -> openInbox()
            is PushTarget.Transcript -> startTranscript(target.recordingId, null, true)
        }
    }

    private fun newInbox(): NoticeInbox =
        NoticeInbox(LiveNoticeSource(::caller), dismissed = dismissedNotices)

    private fun newRecordings(): RecordingList = RecordingList(LiveNoticeSource(::caller))

    private fun resetNotices() {
        inbox = newInbox()
        badgeText = null
        badgeCount = 0
        inboxUi = null
        recordings = newRecordings()
        recordingsUi = null
        transcriptUi = null
    }

    // Drops local recordings, consent and notice state, unregisters push, then
    // signs out.
    private fun signOutAndClear(): AuthProfile? {
        abandonLive()
        speakerNames.clearAll()
        requirements.clearAll()
        // The player is released before the local recordings it may use are deleted.
        player?.release()
        player = null
        localRecordings.deleteAll()
        recordingConsent.clear()
        consentOutbox.clear()
        dismissedNotices.clear()
        accountPending = false
        pendingUi = AccountPendingUi()
        unregisterPushForSignOut() // needs the auth tokens, so before login.signOut
        return login.signOut()
    }

    private fun emptyInboxUi() = InboxUi(
        state = InboxState.LOADING, unreadItems = emptyList(), readItems = emptyList(),
        banner = null, markedCount = 0, partial = false, showMarkAll = false,
        markAllRunning = false, nowMillis = now(), zone = ZoneId.systemDefault(),
    )

    private fun publishBadge() {
        // Read on the calling thread and then assigned on the UI thread. A null lastKnown shows as
        // a count of 0.
        val text = inbox.badge.text()
        val count = inbox.badge.lastKnown ?: 0
        runOnUiThread {
            badgeText = text
            badgeCount = count
        }
    }

    private fun publishInbox() {
        // One inbox reference is used for the whole snapshot. A resetNotices call during the build
        // cannot mix fields from two inboxes.
        val ib = inbox
        val ui = InboxUi(
            state = ib.state,
            unreadItems = ib.unreadItems,
            readItems = ib.readItems,
            banner = NoticeCopy.bannerKey(ib.banner),
            markedCount = ib.markedCount,
            partial = ib.partial,
            showMarkAll = ib.showMarkAll,
            markAllRunning = ib.markAllRunning,
            nowMillis = now(),
            zone = ZoneId.systemDefault(),
        )
        publishBadge()
        runOnUiThread { inboxUi = ui }
    }
}
