package com.dalvitro.evovoice

import android.content.pm.ActivityInfo
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalvitro.evovoice.auth.AccountPendingGate
import com.dalvitro.evovoice.auth.LoginController
import com.dalvitro.evovoice.auth.PendingRecheck
import com.dalvitro.evovoice.auth.TokenStore
import com.dalvitro.evovoice.connection.ConnectionLabel
import com.dalvitro.evovoice.connection.ConnectionRuntime
import com.dalvitro.evovoice.live.LivePhase
import com.dalvitro.evovoice.requirements.RequirementsController
import com.dalvitro.evovoice.session.RecordingSessionController
import com.dalvitro.evovoice.session.SessionState
import com.dalvitro.evovoice.ui.AccountPendingUi
import com.dalvitro.evovoice.ui.LoginInfoScreen
import com.dalvitro.evovoice.ui.LoginRules
import com.dalvitro.evovoice.ui.LoginScreen
import com.dalvitro.evovoice.ui.LoginUi
import com.dalvitro.evovoice.ui.loginInfoUpdate
import com.dalvitro.evovoice.ui.loginInfoVisible
import com.dalvitro.evovoice.ui.pendingNoticeKey
import com.dalvitro.evovoice.update.InstallState
import com.dalvitro.evovoice.update.UpdateFeature
import com.dalvitro.evovoice.upload.AbandonableUploads
import com.dalvitro.evovoice.upload.UploadError
import com.dalvitro.evovoice.upload.UploadOutcome
import com.dalvitro.evovoice.upload.UploadRequest
import com.dalvitro.evovoice.upload.VoiceCaller
import java.util.concurrent.Executors

class MainActivity : ComponentActivity() {

  // Sign-in and stored tokens.
  private lateinit var login: LoginController
  private lateinit var tokens: TokenStore

  // The active recording session, if any.
  private var session: RecordingSessionController? = null

  // Permission and requirement handling.
  private lateinit var requirements: RequirementsController

  // Connection state and its coordinator.
  private lateinit var connection: ConnectionRuntime

  // Uploads and the account-pending gate.
  private lateinit var uploads: AbandonableUploads
  private lateinit var accountGate: AccountPendingGate

  // App update feature.
  private lateinit var updates: UpdateFeature

  // Work moves off the main thread.
  private val sessionWorker = Executors.newSingleThreadExecutor()
  private val ioWorker = Executors.newSingleThreadExecutor()
  private val handler = Handler(Looper.getMainLooper())

  private fun now(): Long = System.currentTimeMillis()

  // ---------------- login ----------------

  @Composable
  private fun LoginContent() {
    // While the login-info screen is open it replaces the login screen.
    if (loginInfoVisible(loginInfoOpen, restoring, signedIn)) {
      LoginInfoContent()
      return
    }
    val message = when (notice) {
      Notice.NONE -> null
      Notice.CONFIG -> R.string.login_noRealm
      Notice.UNAVAILABLE ->
        if (connectionLabel == ConnectionLabel.OFFLINE)
          // Only the OFFLINE label gets the network message; every other label counts as
          // unreachable.
          R.string.login_error_network else R.string.login_error_unreachable
      Notice.BEGIN_FAILED, Notice.CALLBACK_FAILED -> R.string.login_error_generic
      Notice.CANCELLED -> R.string.login_error_cancelled
      Notice.BROWSER_UNAVAILABLE -> R.string.browser_unavailable
    }
    LoginScreen(
      ui = LoginUi(
        appName = stringResource(R.string.app_name),
        companyVisible = true,
        personalVisible = true,
        busy = busy,
        error = message?.let { stringResource(it) },
        retryVisible = notice != Notice.CANCELLED,
        version = "0.0.1-dev.513",
        privacyEnabled = privacyUrl() != null,
      ),
      onLogin = { realm -> startLogin(LoginRules.profileFor(realm, configured = true)) },
      onInfo = ::openLoginInfo,
      onPrivacy = { privacyUrl()?.let { openBrowser(it) } },
    )
  }

  // Shows the build's version and the update state.
  @Composable
  private fun LoginInfoContent() {
    val recheck: () -> Unit = ::recheckAccount
    LoginInfoScreen(
      version = "0.0.1-dev.513",
      code = 513,
      available = updates.enabled,
      canInstall = updates.canInstall,
      check = loginInfoUpdate(settingsUpdate, homeUpdate),
      install = installState,
      onClose = { loginInfoOpen = false },
      onRecheck = recheck,
      onInstall = { settingsUpdate = loginInfoUpdate(settingsUpdate, homeUpdate); installUpdate() },
      onOpenPage = { updates.openUpdatePage() },
    )
  }

  fun openLoginInfo() {
    loginInfoOpen = true
    // Each opening starts from Idle, so an earlier install state is not shown again.
    installState = InstallState.Idle
  }

  /**
   * The server says this account is waiting for approval. It may be called off the main
   * thread; the signed-in check runs on the UI thread, because the user may have signed
   * out before the answer arrived.
   */
  fun onServerSaysPending() = runOnUiThread {
    if (signedIn) setAccountPending(true)
  }

  /**
   * The recheck on the pending screen: asks the account gate again and acts on the
   * outcome. Ignored while a check is already running.
   */
  fun recheckAccount() {
    if (pendingUi.checking) return
    // Marking the check as running before the work is queued makes a second tap return early
    // instead of starting another check.
    pendingUi = AccountPendingUi(checking = true)
    // The single-thread ioWorker runs rechecks one after another, off the main thread.
    ioWorker.execute {
      val outcome = accountGate.recheck()
      runOnUiThread {
        // The new pending UI always has checking cleared, whatever the outcome, so the recheck can
        // be used again.
        pendingUi = AccountPendingUi(notice = pendingNoticeKey(outcome))
        when (outcome) {
          // Approved: enter the app.
          PendingRecheck.ENTER -> {
            setAccountPending(false)
            syncConsent()
            recoverLiveIfAny()
            resumeAfterLogin()
          }
          // Wrong account: sign out.
          PendingRecheck.SIGN_IN_AGAIN -> {
            signOutAndClear()
            signedIn = false
          }
          // Still waiting: stay locked.
          else -> Unit
        }
      }
    }
  }

  // ---------------- navigation ----------------

  fun goHome() {
    // Leaving a running recording tells the session.
    val s = session
    if (screen == Screen.Recording && s != null && sessionUi?.state == SessionState.RECORDING) {
      // The session is copied to a local first, so the worker calls back() on the session that was
      // recording even if the field changes before the task runs.
      sessionWorker.execute { s.back() }
    }
    leaveTranscript()
    screen = Screen.Home
    // Release any orientation lock set by another screen.
    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    // Drop any pending delayed callbacks.
    handler.removeCallbacksAndMessages(null)
    setMic(computeMic())
    enterHomeForLive()
    refreshBadge()
  }

  fun goBack() {
    when (val current = screen) {
      // A transcript returns to where it was opened from: the list, the inbox, or Home.
      is Screen.Transcript -> when {
        current.fromList -> openRecordings()
        current.fromNotice -> openInbox()
        else -> goHome()
      }
      // A failed recording came from the list or the inbox; back returns there.
      is Screen.FailedNotice -> if (current.fromList) openRecordings() else openInbox()
      // The player came from the list; back returns to it.
      is Screen.Player -> openRecordings()
      // The requirements screen records where it came from; closing returns there.
      is Screen.Requirements -> {
        requirements.close()
        if (current.from == Screen.Recordings) openRecordings() else screen = current.from
      }
      // These screens return to settings.
      Screen.Feedback, Screen.Licenses -> openSettings()
      // Back only leaves live when there is nothing running to stop.
      Screen.Live -> {
        // A null phase counts as nothing running; in any phase other than those listed, back
        // leaves the user on the live screen.
        val phase = liveUi?.phase
        if (phase == null || phase == LivePhase.FINISHED ||
          phase == LivePhase.START_FAILED || phase == LivePhase.IDLE) leaveLive()
      }
      else -> goHome()
    }
  }

  // ---------------- auth tokens ----------------

  fun currentToken(): String? {
    // With no stored tokens, null is returned and no refresh is attempted.
    val stored = tokens.load() ?: return null
    // Refresh once when the token is about to expire, then use whatever is current.
    if (stored.isExpiring(now() / 1000) && stored.refreshToken != null) {
      refreshSession()
      // The refresh result is not checked; the store is read again and its access token is
      // returned, which is null if nothing is stored by then.
      return tokens.load()?.accessToken
    }
    return stored.accessToken
  }

  fun refreshSession(): Boolean {
    val ok = login.refresh()
    // Tell the connection coordinator a fresh token is available.
    if (ok) connection.coordinator.tokenRefreshed()
    return ok
  }

  /**
   * A caller for the voice API of the signed-in profile's target, or null when there is no
   * profile or the target has no API base URL.
   */
  fun caller(): VoiceCaller? {
    val profile = tokens.profile() ?: return null
    val apiBaseUrl = MainWiring.targets.targetFor(profile)?.apiBaseUrl ?: return null
    return VoiceCaller(
      http = MainWiring.voiceHttp(),
      apiBaseUrl = apiBaseUrl,
      tokenSource = ::currentToken,
      tokenRefresher = ::refreshSession,
      extraHeaders = emptyList(),
      onSignedOut = ::signOutAndClear,
    )
  }

  /**
   * Uploads one recording. Without a caller the upload fails as unknown.
   */
  private fun upload(request: UploadRequest): UploadOutcome {
    // The caller is null when there is no profile or the target has no API base URL; no request is
    // sent then.
    val voiceCaller = caller() ?: return UploadOutcome.Failed(UploadError.UNKNOWN)
    val outcome = uploads.upload(voiceCaller, request)
    // The server reports consent as withdrawn.
    if (outcome is UploadOutcome.Failed && outcome.error == UploadError.CONSENT_WITHDRAWN) {
      onServerSaysWithdrawn()
    }
    return outcome
  }

}
