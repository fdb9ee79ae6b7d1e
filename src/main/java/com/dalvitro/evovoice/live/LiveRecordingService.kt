/*
 * Keeps Live recording in the foreground as a microphone-type service with an ongoing,
 * low-importance notification that reopens MainActivity when tapped. Callers use the companion's
 * start and stop. Each start command recreates the channel, builds the notification and promotes
 * the service. System refusals are swallowed, and a refused promotion stops the service.
 */
package com.dalvitro.evovoice.live

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import com.dalvitro.evovoice.MainActivity
import com.dalvitro.evovoice.R

/** Foreground service while Live recording is active. It does not capture audio
 *  itself; it runs as a `microphone` foreground service with an ongoing notification. */
class LiveRecordingService : Service() {

    companion object {
        private const val CHANNEL_ID = "live_recording"
        /**
         * A fixed id makes repeated start commands replace the same notification instead of adding
         * new ones.
         */
        private const val NOTIFICATION_ID = 5601

        fun start(context: Context) {
            try {
                // A foreground-service start obliges the service to call startForeground promptly,
                // which onStartCommand does.
                context.startForegroundService(Intent(context, LiveRecordingService::class.java))
            } catch (_: RuntimeException) {
                // The system may reject the foreground start; ignored.
            }
        }

        fun stop(context: Context) {
            try {
                context.stopService(Intent(context, LiveRecordingService::class.java))
            } catch (_: RuntimeException) { }
        }
    }

    /**
     * Binding is not supported; the service is driven only by start and stop.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NotificationManager::class.java)
        // Runs on every start command. Recreating an existing channel with the same values has no
        // effect.
        manager?.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.live_notification_channel),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        // SINGLE_TOP with CLEAR_TOP brings back an existing MainActivity instead of stacking a new
        // one. The immutable flag keeps the intent from being altered by its receiver.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_mic)
            .setContentTitle(getString(R.string.live_notification_title))
            .setContentText(getString(R.string.live_notification_text))
            .setContentIntent(open)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .build()
        try {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
            )
        } catch (_: RuntimeException) {
            // Foreground start was refused; stop the service.
            stopSelf()
        }
        // If the system kills the service, it is not recreated until start is called again.
        return START_NOT_STICKY
    }
}
