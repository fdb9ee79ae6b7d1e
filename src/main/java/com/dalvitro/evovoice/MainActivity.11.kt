package com.dalvitro.evovoice

import android.content.Intent
import androidx.activity.ComponentActivity
import com.dalvitro.evovoice.auth.AccountPendingGate
import com.dalvitro.evovoice.auth.AuthProfile
import com.dalvitro.evovoice.auth.BeginFailure
import com.dalvitro.evovoice.auth.BeginResult
import com.dalvitro.evovoice.auth.CallbackFailure
import com.dalvitro.evovoice.auth.CallbackResult
import com.dalvitro.evovoice.auth.LoginController
import com.dalvitro.evovoice.auth.TokenStore
import com.dalvitro.evovoice.connection.ConnectionRuntime
import com.dalvitro.evovoice.consent.RecordingConsent
import com.dalvitro.evovoice.device.LiveSegmentRecorder
import com.dalvitro.evovoice.live.LiveApi
import com.dalvitro.evovoice.live.LiveAvailability
import com.dalvitro.evovoice.live.LiveNotice
import com.dalvitro.evovoice.live.LivePhase
import com.dalvitro.evovoice.live.LiveRecordingService
import com.dalvitro.evovoice.live.LiveResume
import com.dalvitro.evovoice.live.LiveSessionController
import com.dalvitro.evovoice.live.SegmentFiles
import com.dalvitro.evovoice.log.AppBuild
import com.dalvitro.evovoice.log.LogEvent
import com.dalvitro.evovoice.log.SafeLog
import com.dalvitro.evovoice.session.MicPermission
import com.dalvitro.evovoice.ui.loginInfoOpenAfterSignIn
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class MainActivity : ComponentActivity() {
    private lateinit var tokens: TokenStore
    private lateinit var login: LoginController
    private lateinit var connection: ConnectionRuntime
    private lateinit var recordingConsent: RecordingConsent
    private lateinit var accountGate: AccountPendingGate
    private lateinit var liveResume: LiveResume

    private var lastLoginProfile: AuthProfile? = null
    private val liveGate = LiveAvailability()

    private val sessionWorker = Executors.newSingleThreadExecutor()

    private var pendingLive = false
    private var pendingStart = false
    private val liveWorker = Executors.newSingleThreadScheduledExecutor()

    private var liveController: LiveSessionController? = null
    private var liveTicker: ScheduledFuture<*>? = null
    private var liveServiceOn = false
    private var liveRecovering = false

    // 保存済みsessionの復元を再試行する。必要ならtokenを更新してから確かめる。
    fun retrySessionRestore() {
        val signed = if (login.isSignedIn()) {
            true
        } else {
            val refreshed = login.refresh()
            // The coordinator is told only when the refresh succeeded.
            if (refreshed) connection.coordinator.tokenRefreshed()
            refreshed && login.isSignedIn()
        }
        if (!signed) return
        val pending = accountGate.isPending()
        runOnUiThread {
            // A callback sign-in may already have finished while the refresh ran, so the sign-in
            // steps are not repeated.
            if (signedIn) return@runOnUiThread
            accountPending = pending
            signedIn = true
            notice = Notice.NONE
            syncConsent()
            recoverLiveIfAny()
            onSignedInForPush()
        }
    }

    // 名前で文字列resourceを引く。無ければ空文字。
    private fun text(key: String, vararg args: Any): String {
        // getIdentifier returns 0 when no string has this name.
        val id = resources.getIdentifier(key, "string", packageName)
        return if (id == 0) "" else getString(id, *args)
    }

    fun signOut() {
        // The profile is read while signing out. With no profile, there is no logout URL to open.
        val endingProfile = signOutAndClear()
        signedIn = false
        notice = Notice.NONE
        leaveTranscript()
        resetNotices()
        screen = Screen.Home
        if (endingProfile == null) return
        // logout URLはworkerで解決し、取得できればUIスレッドでbrowserを開く。
        sessionWorker.execute {
            val url = login.logoutUrl(endingProfile) ?: return@execute
            runOnUiThread { openBrowser(url) }
        }
    }

    private fun startLogin(profile: AuthProfile) {
        lastLoginProfile = profile
        busy = true
        notice = Notice.NONE
        sessionWorker.execute {
            val result = login.begin(profile)
            runOnUiThread {
                busy = false
                when (result) {
                    is BeginResult.Ready -> openBrowser(result.authorizeUrl)
                    is BeginResult.Failed -> notice = when (result.reason) {
                        BeginFailure.INVALID_CONFIGURATION -> Notice.CONFIG
                        BeginFailure.UNAVAILABLE -> Notice.UNAVAILABLE
                        else -> Notice.BEGIN_FAILED
                    }
                }
            }
        }
    }

    private fun handleCallback(intent: Intent?) {
        if (intent == null) return
        val data = intent.data ?: return
        if (data.scheme != "com.dalvitro.evovoice") return
        val raw = data.toString()
        // 同じcallbackを二度処理しないよう消費する。
        intent.data = null
        busy = true
        sessionWorker.execute {
            val result = login.complete(raw)
            // The pending state is only read on success, and on the worker, so the UI thread does
            // not block on it.
            val pending = result is CallbackResult.Success && accountGate.isPending()
            runOnUiThread {
                busy = false
                when (result) {
                    is CallbackResult.Success -> {
                        accountPending = pending
                        signedIn = true
                        loginInfoOpen = loginInfoOpenAfterSignIn(loginInfoOpen, signedIn)
                        notice = Notice.NONE
                        syncConsent()
                        resumeAfterLogin()
                        onSignedInForPush()
                    }
                    is CallbackResult.Failure -> notice = when (result.reason) {
                        CallbackFailure.PROVIDER_ERROR -> Notice.CANCELLED
                        CallbackFailure.UNAVAILABLE -> Notice.UNAVAILABLE
                        else -> Notice.CALLBACK_FAILED
                    }
                }
            }
        }
    }

    // openActivityが開けなければnoticeで知らせる。
    private fun openBrowser(authorizeUrl: String) {
        val result = tryOpenBrowser(authorizeUrl) { intent -> startActivity(intent) }
        if (!result) notice = Notice.BROWSER_UNAVAILABLE
    }

    private fun log(block: LogEvent.Builder.() -> Unit) {
        val builder = LogEvent.build {
            appBuild(AppBuild.fromVersionName("0.0.1-dev.513"))
            block()
        }
        SafeLog.emit(builder)
    }

    private fun liveApi(): LiveApi? {
        val profile = tokens.profile() ?: return null
        val base = MainWiring.targets.targetFor(profile)?.apiBaseUrl ?: return null
        return LiveApi(
            MainWiring.voiceHttp(),
            base,
            { tokens.accessToken() },
            { tokens.accessExpiresAtSeconds() },
        )
    }

    private fun liveFiles() = SegmentFiles(File(filesDir, LIVE_SEGMENT_DIR))

    private fun newLiveController(): LiveSessionController? {
        val api = liveApi() ?: return null
        return LiveSessionController(
            api,
            LiveSegmentRecorder(liveFiles()),
            liveResume,
            { recordingConsent.version() },
            { connection.coordinator.tokenRefreshed() },
        )
    }

    // マイク許可が無ければ、許可を求めてから開始する。
    private fun beginLive() {
        if (mic == MicPermission.GRANTED) startLive() else {
            // Both flags are set so the start can go on once the mic request is answered.
            pendingStart = true
            pendingLive = true
            requestMic()
        }
    }

    private fun startLive() {
        // A second start while a controller exists is ignored.
        if (liveController != null) return
        // With no profile or no API base URL for it, no controller is made and nothing changes on
        // screen.
        val fresh = newLiveController() ?: return
        liveController = fresh
        liveUi = fresh.ui()
        screen = Screen.Live
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        syncLiveService(LivePhase.STARTING)
        liveWorker.execute {
            fresh.start()
            publishLive(fresh)
        }
        startLiveTicker(fresh)
    }

    // 保存されたcheckpointがあれば、sign-in後にLiveを復元する。
    private fun recoverLiveIfAny() {
        if (!signedIn || liveController != null) return
        val checkpoint = liveResume.load() ?: return
        val fresh = newLiveController() ?: return
        liveController = fresh
        liveRecovering = true
        liveUi = fresh.ui()
        screen = Screen.Live
        liveWorker.execute {
            fresh.recover(checkpoint)
            publishLive(fresh)
        }
        startLiveTicker(fresh)
    }

    // 1秒ごとにcontrollerを進め、状態をUIへ渡す。
    private fun startLiveTicker(fresh: LiveSessionController) {
        // Cancelling with false lets a tick that is already running finish.
        liveTicker?.cancel(false)
        // liveWorker has one thread, so ticks, start, recover and actions run one at a time in
        // submit order. The first tick comes one delay after start or recover has been queued.
        liveTicker = liveWorker.scheduleWithFixedDelay(
            {
                // A task passed to scheduleWithFixedDelay that throws stops all later runs, so the
                // exception is caught to keep the ticker alive.
                try {
                    fresh.tick()
                    publishLive(fresh)
                } catch (e: RuntimeException) {
                }
            },
            LIVE_TICK_SECONDS,
            LIVE_TICK_SECONDS,
            TimeUnit.SECONDS,
        )
    }

    private fun liveAct(action: LiveSessionController.() -> Unit) {
        val fresh = liveController ?: return
        liveWorker.execute {
            fresh.action()
            publishLive(fresh)
        }
    }

    private fun publishLive(fresh: LiveSessionController) {
        val ui = fresh.ui()
        runOnUiThread {
            // Only the current controller may publish; a late snapshot from a controller that was
            // replaced, left or abandoned is dropped here, including one from a tick that was
            // already running when the ticker was cancelled.
            if (liveController !== fresh) return@runOnUiThread
            // IDLE while still recovering means the checkpoint gave nothing to resume. Once any
            // other phase has been seen, the flag is cleared, so a later IDLE stays on the Live
            // screen.
            if (ui.phase == LivePhase.IDLE && liveRecovering) {
                // 復元で再開するものが無ければHomeへ戻る。
                leaveLive()
                return@runOnUiThread
            }
            if (ui.phase != LivePhase.IDLE) liveRecovering = false
            liveUi = ui
            syncLiveService(ui.phase)
            // An UNAVAILABLE start failure turns Live off through the gate until it is enabled
            // again.
            if (ui.phase == LivePhase.START_FAILED && ui.notice == LiveNotice.UNAVAILABLE) {
                liveGate.markUnavailable()
                liveAvailable = false
            }
        }
    }

    // 録音中の段階だけ前面serviceを動かす。マイク許可が無ければ起動しない。
    private fun syncLiveService(phase: LivePhase) {
        val foreground = phase == LivePhase.STARTING || phase == LivePhase.RECORDING
            || phase == LivePhase.FINISHING || phase == LivePhase.RECOVERING
        // The service is started or stopped only when the wanted state changes.
        if (foreground == liveServiceOn) return
        // liveServiceOn stays false when the mic is not granted, so a later call with a recording
        // phase tries to start the service again.
        if (foreground && computeMic() != MicPermission.GRANTED) return
        liveServiceOn = foreground
        val context = applicationContext
        if (foreground) LiveRecordingService.start(context) else LiveRecordingService.stop(context)
    }

    private fun enterHomeForLive() {
        liveGate.onHomeEntered()
        liveAvailable = liveGate.available
    }

    // controllerを破棄しHomeへ戻す。
    fun leaveLive() {
        liveTicker?.cancel(false)
        liveTicker = null
        liveController = null
        liveRecovering = false
        liveUi = null
        syncLiveService(LivePhase.IDLE)
        goHome()
    }

    // controllerを捨てる。controllerが無ければcheckpointとsegmentを直接消す。
    private fun abandonLive() {
        // The controller is taken before the fields are cleared so its own abandon can still run.
        // It runs on liveWorker, after any work already queued there.
        val fresh = liveController
        liveTicker?.cancel(false)
        liveTicker = null
        liveController = null
        liveRecovering = false
        liveUi = null
        syncLiveService(LivePhase.IDLE)
        if (screen == Screen.Live) screen = Screen.Home
        if (fresh != null) {
            liveWorker.execute { fresh.abandon() }
        } else {
            // With no controller, the saved checkpoint and segment files are removed here so they
            // are not recovered on the next sign-in.
            liveResume.clear()
            liveFiles().cleanup()
        }
    }

}

internal const val LIVE_SEGMENT_DIR = "live-segments"

internal const val LIVE_TICK_SECONDS = 1L
