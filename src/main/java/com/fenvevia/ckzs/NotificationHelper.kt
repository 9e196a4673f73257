/*
 * Builds the ongoing notification that the foreground services pass to startForeground, creating
 * its low-importance channel first. Creating a channel that already exists is allowed, so services
 * can call this on every start.
 */
package com.fenvevia.ckzs

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object NotificationHelper {

    /** Creates the channel and returns an ongoing notification for startForeground. */
    fun buildForeground(ctx: Context, channelId: String, channelName: String, title: String, icon: Int): Notification {
        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW))
        return Notification.Builder(ctx, channelId)
            .setContentTitle(title)
            .setSmallIcon(icon)
            .setOngoing(true)
            .build()
    }
}
