/*
 * Posts the Hub's two notifications on one channel: an ongoing install notice and a tap-to-open
 * Hub update notice. Each kind has its own fixed id, so posting again replaces the earlier one of
 * that kind and leaves the other alone. manager() creates the channel before every post, and
 * creating a channel with an id that already exists adds no second channel. The callers can
 * therefore post in any order.
 */
package com.synoza.mytheseus.hub

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/** The Hub's notifications: install progress and a ready Hub update. */
object Control {
    private const val CHANNEL = "hub"
    private const val INSTALL_ID = 1
    private const val UPDATE_ID = 2

    /** Shows install progress while an install is pending, and removes it once it has ended. */
    fun publishInstallProgress(context: Context, state: HubInstallState) {
        val manager = manager(context)
        if (!state.pending) {
            manager.cancel(INSTALL_ID)
            return
        }
        manager.notify(
            INSTALL_ID,
            Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.hub_icon)
                .setContentTitle("Installing")
                .setContentText(state.message)
                .setProgress(0, 0, true)
                .setOngoing(true)
                .build(),
        )
    }

    /** Tells that a Hub update is ready; tapping it opens the Hub, which checks again. */
    fun notifyHubUpdate(context: Context, release: HubApp) {
        // SINGLE_TOP with CLEAR_TOP reuses a running MainActivity instead of stacking a new one,
        // and that activity receives the hub_update extra as a new intent.
        val open = Intent(context, MainActivity::class.java)
            .putExtra("hub_update", true)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        manager(context).notify(
            UPDATE_ID,
            Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.hub_icon)
                .setContentTitle("Hub ${release.release?.versionName} is ready")
                .setContentText("Tap to update the Hub.")
                .setContentIntent(
                    PendingIntent.getActivity(
                        context, UPDATE_ID, open,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    ),
                )
                .setAutoCancel(true)
                .build(),
        )
    }

    private fun manager(context: Context): NotificationManager {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT),
        )
        return manager
    }
}
