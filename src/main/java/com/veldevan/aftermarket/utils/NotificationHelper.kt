/*
 * Registers this app's notification channels when it is constructed, then builds, posts and
 * cancels notifications through the system NotificationManager. On Android O and later there are
 * two channels: a low-importance one that shows silently and a default-importance one that plays
 * the default notification sound. Each builder method ties its notification to one of these
 * channel IDs, so create the helper before calling notify. notify and clearNotifications take the
 * same integer id, so a caller can replace or remove a notification it posted earlier.
 */
package com.veldevan.aftermarket.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.veldevan.aftermarket.R

class NotificationHelper(ctx: Context) : ContextWrapper(ctx) {

    companion object {
        val PRIMARY_CHANNEL = "default"
        val NOTIFICATION_CHANNEL_WITH_SOUND = "NOTIFICATION_CHANNEL_WITH_SOUND"
    }

    /**
     * Resolved on first use; on O and later that first use is the channel setup in init.
     */
    private val manager: NotificationManager by lazy {
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    init {
        // Channels exist only from Android O; on older versions NotificationCompat ignores the
        // channel ID passed to its builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance shows the notification without sound. Creating a channel whose ID
            // already exists does not change its importance.
            val channel = NotificationChannel(PRIMARY_CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)

            channel.lightColor = Color.GREEN
            // Hides the notification's content on a secure lock screen.
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            manager.createNotificationChannel(channel)

            // Default importance lets this channel play the sound set below.
            val channelParkingMeteEnding = NotificationChannel(NOTIFICATION_CHANNEL_WITH_SOUND, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)

            channelParkingMeteEnding.lightColor = Color.GREEN
            channelParkingMeteEnding.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            channelParkingMeteEnding.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build())

            manager.createNotificationChannel(channelParkingMeteEnding)
        }
    }

    fun getNotification(title: String, body: String, icon: Int): NotificationCompat.Builder {
        // Auto-cancel removes the notification when the user taps it.
        return NotificationCompat.Builder(applicationContext, PRIMARY_CHANNEL)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(icon)
                .setAutoCancel(true)
    }

    /**
     * Same as getNotification except for the channel, so these notifications make a sound.
     */
    fun getParkingMeterNotification(title: String, body: String, icon: Int): NotificationCompat.Builder {
        return NotificationCompat.Builder(applicationContext, NOTIFICATION_CHANNEL_WITH_SOUND)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(icon)
                .setAutoCancel(true)
    }

    /**
     * Posting again with the same id replaces the notification already shown under that id.
     */
    fun notify(id: Int, notification: NotificationCompat.Builder) {
        manager.notify(id, notification.build())
    }

    fun clearNotifications(id: Int) {
        manager.cancel(id)
    }
}
