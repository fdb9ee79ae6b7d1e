/*
 * Posts a system notification for a parsed PushMessage: it checks the manager and the enabled
 * state, ensures the channel exists, builds the tap intent and posts it. One derived id serves as
 * both the PendingIntent request code and the notify id, so a repeat for the same kind and
 * recording replaces the earlier notification.
 */
package com.dalvitro.evovoice.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import com.dalvitro.evovoice.R

/**
 * Shows a local notification for a parsed [PushMessage].
 * The tap deep-links per the recordingId rule; non-safe ids never carry one.
 */
object PushNotifier {

    const val CHANNEL_ID = "evo_voice_push"

    /**
     * @return false when there is no notification manager or notifications are disabled.
     */
    fun show(context: Context, message: PushMessage): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return false
        if (!manager.areNotificationsEnabled()) return false

        // Creating a channel whose id already exists only updates its name, so doing this on every
        // call keeps the channel present before posting.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.push_channel),
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )

        val requestCode = notificationId(message)
        // FLAG_UPDATE_CURRENT refreshes the extras of an earlier pending intent with this request
        // code.
        val tap = PendingIntent.getActivity(
            context,
            requestCode,
            PushIntents.open(context, message),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(message.kind.textRes))
            .setContentIntent(tap)
            .setAutoCancel(true)
            .build()
        manager.notify(requestCode, notification)
        return true
    }

    /**
     * Masking with Int.MAX_VALUE clears the sign bit, so the id is never negative.
     */
    internal fun notificationId(message: PushMessage): Int =
        (message.kind.wire + (message.recordingId ?: "")).hashCode() and Int.MAX_VALUE
}
