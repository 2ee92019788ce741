/*
 * Wraps a Context to build and post notifications on two channels. On API 26 and later, each
 * construction registers a silent low-importance primary channel and a default-importance channel
 * with the default notification sound; re-creating an existing channel does not reset settings the
 * user changed. The get methods return builders bound to one channel each, which callers adjust
 * and hand to notify with an id that clearNotifications can later cancel.
 */
package com.veldevan.mhub.utils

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
import com.veldevan.mhub.R

class NotificationHelper(ctx: Context) : ContextWrapper(ctx) {

    /**
     * Lazy so the service is looked up on first use, which happens inside init on API 26 and
     * later.
     */
    private val manager: NotificationManager by lazy {
        getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    }

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // PRIMARY_CHANNEL - for regular notification and doesn't have sound preference.
            NotificationChannel(PRIMARY_CHANNEL, getString(R.string.app_name_sd), NotificationManager.IMPORTANCE_LOW).apply {
                lightColor = Color.GREEN
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
                manager.createNotificationChannel(this)
            }
            // NOTIFICATION_CHANNEL_WITH_SOUND - for parking meter notification
            NotificationChannel(NOTIFICATION_CHANNEL_WITH_SOUND, getString(R.string.app_name_sd), NotificationManager.IMPORTANCE_DEFAULT).apply {
                lightColor = Color.GREEN
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE

                val audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()

                // Uses the default notification ringtone with notification-usage attributes; a
                // channel's sound cannot be changed by the app once the channel exists.
                setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), audioAttributes)
                manager.createNotificationChannel(this)
            }
        }
    }

    fun getNotification(
        title: String,
        body: String,
        icon: Int
    ): NotificationCompat.Builder {
        // Auto-cancel removes the notification when the user taps it.
        return NotificationCompat.Builder(applicationContext, PRIMARY_CHANNEL)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(icon)
            .setAutoCancel(true)
    }

    fun getParkingMeterNotification(
        title: String,
        body: String,
        icon: Int
    ): NotificationCompat.Builder {
        return NotificationCompat.Builder(applicationContext, NOTIFICATION_CHANNEL_WITH_SOUND)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(icon)
            .setAutoCancel(true)
    }

    fun notify(id: Int, notification: NotificationCompat.Builder) {
        // Posting again with the same id replaces the shown notification.
        manager.notify(id, notification.build())
    }

    fun clearNotifications(id: Int) {
        manager.cancel(id)
    }

    companion object {
        const val PRIMARY_CHANNEL: String = "default"
        const val NOTIFICATION_CHANNEL_WITH_SOUND: String = "NOTIFICATION_CHANNEL_WITH_SOUND"
    }
}
