package com.dalvitro.evovoice

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import com.dalvitro.evovoice.connection.ConnectionRuntime
import com.dalvitro.evovoice.device.RecordingPlayer
import com.dalvitro.evovoice.live.LiveRecordingService
import com.dalvitro.evovoice.live.LiveSessionController
import com.dalvitro.evovoice.notice.TranscriptView
import com.dalvitro.evovoice.requirements.RequirementsController
import com.dalvitro.evovoice.session.RecordingSessionController
import com.dalvitro.evovoice.update.UpdateFeature
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture

class MainActivity : ComponentActivity() {

  private lateinit var connection: ConnectionRuntime
  private var installRequestedByNotification = false
  private var liveController: LiveSessionController? = null
  private var liveTicker: ScheduledFuture<*>? = null
  private lateinit var requirements: RequirementsController
  private var session: RecordingSessionController? = null
  private var transcript: TranscriptView? = null
  private lateinit var updates: UpdateFeature

  /**
   * Each single-thread executor runs its tasks one at a time in submission order, so a show queued
   * in onStart and a hide queued in onStop apply in that order.
   */
  private val sessionWorker = Executors.newSingleThreadExecutor()
  private val ioWorker = Executors.newSingleThreadExecutor()
  private val noticeWorker = Executors.newSingleThreadExecutor()
  private val transcriptWorker = Executors.newSingleThreadExecutor()
  private var player: RecordingPlayer? = null
  private val handler = Handler(Looper.getMainLooper())
  private val liveWorker = Executors.newSingleThreadScheduledExecutor()

  private var visible = false

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replaces the stored intent so later getIntent() calls see this one, not the one the activity
    // was first launched with.
    setIntent(intent)
    handleCallback(intent)
    handlePushIntent(intent)
    // The activity is already alive, so onCreate won't run again to start the install.
    if (intent.getBooleanExtra("com.dalvitro.evovoice.extra.INSTALL_UPDATE", false)) {
      installRequestedByNotification = true
      restoreDownloadedUpdate()
    }
  }

  override fun onStart() {
    super.onStart()
    visible = true
    connection.foreground()
    // A local copy lets the lambda capture one fixed controller even if the field is reassigned
    // before the task runs.
    val controller = session
    if (controller != null) {
      sessionWorker.execute { controller.setVisible(true) }
    }
    // Transcript work runs off the main thread.
    val tv = transcript
    if (tv != null) {
      transcriptWorker.execute {
        // now() is read when the task runs on the worker, not when onStart was called.
        tv.setVisible(true, now())
        publishTranscript(tv)
        checkTranscriptAuth(tv)
      }
    }
    refreshBadge()
    scheduleTimer()
    if (getAutoUpdate().autoInstall) {
      restoreDownloadedUpdate()
    }
  }

  override fun onStop() {
    visible = false
    connection.background()
    val controller = session
    if (controller != null) {
      sessionWorker.execute { controller.setVisible(false) }
    }
    val tv = transcript
    if (tv != null) {
      transcriptWorker.execute { tv.setVisible(false, now()) }
    }
    player?.pause()
    // Drop any UI callbacks still queued for the now hidden activity.
    handler.removeCallbacksAndMessages(null)
    super.onStop()
  }

  override fun onResume() {
    super.onResume()
    setMic(computeMic())
    if (getScreen() == Screen.Home) enterHomeForLive()
    recoverLiveIfAny()
  }

  override fun onDestroy() {
    connection.stop()
    // false lets a tick already running finish instead of interrupting it.
    liveTicker?.cancel(false)
    // Suspend the live session and stop its service on the live worker; queued work still runs after shutdown().
    liveController?.let { c ->
      liveWorker.execute {
        c.suspendForExit()
        LiveRecordingService.stop(applicationContext)
      }
    }
    liveWorker.shutdown()
    player?.release()
    // Cleared so later player?.pause() calls skip the released instance.
    player = null
    sessionWorker.shutdown()
    ioWorker.shutdown()
    noticeWorker.shutdown()
    transcriptWorker.shutdown()
    requirements.shutdown()
    updates.close()
    super.onDestroy()
  }
}
