/*
 * Keeps background trip recording alive and reports power conditions from one process-wide object.
 * It enqueues a 15-minute periodic worker, holds a partial wake lock, checks the
 * battery-optimization exemption, and posts or clears notifications for power-save changes and
 * trim-memory levels. The wake lock and work request live in the object's fields for the life of
 * the process, so setWakeLock must be paired with releaseWakeLock. Each observe call with true
 * needs a later call with false on the same context, since the receivers are single shared
 * instances.
 */
package com.veldevan.mhub.utils

import android.annotation.TargetApi
import android.content.BroadcastReceiver
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.veldevan.mhub.R
import com.veldevan.mhub.app.SCPSmartDriveManager
import com.veldevan.mhub.app.WakeUpWorker
import java.util.concurrent.TimeUnit
import timber.log.Timber

object BackgroundHelper {

    /**
     * Separate ids let the power-save and trim-memory notices replace or cancel themselves
     * independently.
     */
    private const val NOTIFICATION_POWER_SAVE_MODE = 3532
    private const val NOTIFICATION_TRIM_MEMORY = 3531

    private const val WAKELOCK_TAG = "LocationManagerService"
    /**
     * Null means this helper holds no lock; only setWakeLock sets it and releaseWakeLock clears
     * it.
     */
    private var wakelock: PowerManager.WakeLock? = null

    private const val WAKEUP_WORK_NAME = "PeriodicWakeUpCheck"
    /**
     * Tracks only enqueues made in this process; after a restart it is null again and the KEEP
     * policy stops a duplicate.
     */
    private var wakeUpWorkerRequest: PeriodicWorkRequest? = null

    /**
     * Reads the current state from PowerManager rather than the intent, posting a max-priority
     * notice with sound and lights when power save turns on and cancelling it when it turns off.
     */
    private val powerSaveModeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager

            powerManager?.let {
                val notificationHelper = NotificationHelper(context)

                if (powerManager.isPowerSaveMode) {
                    val notification = notificationHelper.getNotification(
                            SCPSmartDriveManager.getInstance(context).appName,
                            context.getString(R.string.notification_power_save_mode),
                            R.drawable.ic_notification
                    ).setPriority(NotificationCompat.PRIORITY_MAX)
                         .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_LIGHTS)
                    notificationHelper.notify(NOTIFICATION_POWER_SAVE_MODE, notification)
                    Timber.i("Power save mode enabled.")
                } else {
                    notificationHelper.clearNotifications(NOTIFICATION_POWER_SAVE_MODE)
                    Timber.i("Power save mode disabled.")
                }
            }
        }
    }

    /**
     * Only logs the idle-mode transition.
     */
    private val deviceIdleModeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager

            powerManager?.let {
                if (powerManager.isDeviceIdleMode) {
                    Timber.i("Device idle mode enabled.")
                } else {
                    Timber.i("Device idle mode disabled.")
                }
            }
        }
    }

    // Return true if WakeLock is acquired
    private val isWakeLockAcquired: Boolean
        get() = wakelock != null

    // Return true if a Worker to check if RecordTripService is enqueued
    private val isWakeUpWorkEnqueued: Boolean
        get() = wakeUpWorkerRequest != null

    // Enqueue Work to trigger if RecordTripService is running
    fun enqueuePeriodicWakeUpWork(context: Context) {
        if (!isWakeUpWorkEnqueued) {
            wakeUpWorkerRequest = PeriodicWorkRequest.Builder(
                    WakeUpWorker::class.java, 15, TimeUnit.MINUTES)
                    .addTag(WAKEUP_WORK_NAME)
                    .build()
            // 15 minutes is WorkManager's minimum periodic interval; KEEP leaves existing work of
            // this unique name untouched, so repeat calls do not reset its timing.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    WAKEUP_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, wakeUpWorkerRequest!!
            )
        }
    }

    fun setWakeLock(context: Context) {
        if (!isWakeLockAcquired) {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager

            powerManager?.let {
                // A partial lock keeps the CPU running with the screen off; acquire() has no
                // timeout, so it is held until releaseWakeLock.
                wakelock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG)
                wakelock?.acquire()
            }
        }
    }

    fun releaseWakeLock() {
        // No-op when nothing is held; clearing the field lets a later setWakeLock acquire again.
        wakelock?.release()
        wakelock = null
    }

    @TargetApi(Build.VERSION_CODES.M)
    fun isIgnoringBatteryOptimizations(context: Context): Boolean {
        // Below API 23 there is no battery optimization, and a missing PowerManager also falls
        // through, so both report true.
        if (Build.VERSION.SDK_INT >= 23) {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager?
            powerManager?.let {
                val isIgnoring = powerManager.isIgnoringBatteryOptimizations(context.packageName)
                Timber.i("Battery Optimization: %s", isIgnoring)
                return isIgnoring
            }
        }
        return true
    }

    fun onTrimMemory(context: Context, level: Int) {
        // Zero marks that no level matched; resource ids are never zero.
        var stringResToDisplay = 0
        var trimLevel: String? = null

        // Determine which trim memory level was raised.
        when (level) {
            ComponentCallbacks2.TRIM_MEMORY_COMPLETE -> {
                stringResToDisplay = R.string.notification_trim_memory_complete
                trimLevel = "TRIM_MEMORY_COMPLETE"
            }

            ComponentCallbacks2.TRIM_MEMORY_MODERATE -> {
                stringResToDisplay = R.string.notification_trim_memory_moderate
                trimLevel = "TRIM_MEMORY_MODERATE"
            }

            ComponentCallbacks2.TRIM_MEMORY_BACKGROUND -> {
                stringResToDisplay = R.string.notification_trim_memory_background
                trimLevel = "TRIM_MEMORY_BACKGROUND"
            }
        }

        if (stringResToDisplay != 0) {
            val notificationHelper = NotificationHelper(context)
            val notification = notificationHelper.getNotification(
                    SCPSmartDriveManager.getInstance(context).appName,
                    context.getString(stringResToDisplay),
                    R.drawable.ic_notification
            ).setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_LIGHTS)
            notificationHelper.notify(NOTIFICATION_TRIM_MEMORY, notification)
            Timber.i("onTrimMemory: $trimLevel")
        }
    }

    fun observePowerSaveMode(context: Context, observe: Boolean) {
        // On older versions both registering and unregistering are skipped, keeping calls
        // symmetric.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (observe) {
                context.registerReceiver(powerSaveModeReceiver, IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED))
            } else {
                // Unregistering a receiver that is not registered on this context throws
                // IllegalArgumentException.
                context.unregisterReceiver(powerSaveModeReceiver)
            }
        }
    }

    fun observeDeviceIdleMode(context: Context, observe: Boolean) {
        // Idle-mode broadcasts exist from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (observe) {
                context.registerReceiver(deviceIdleModeReceiver, IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED))
            } else {
                context.unregisterReceiver(deviceIdleModeReceiver)
            }
        }
    }

}
