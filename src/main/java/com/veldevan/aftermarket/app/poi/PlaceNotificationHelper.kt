/*
 * Starts the geofencing service as a foreground service, unless a service of that class belonging
 * to this app already appears among the running services.
 */
package com.veldevan.aftermarket.app.poi

import android.app.ActivityManager
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import com.veldevan.aftermarket.app.poi.geofencing.GeofencingService

import timber.log.Timber

object PlaceNotificationHelper {
    fun runPOIService(context: Context?) {
        val manager = context!!.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        // Skip starting if this app's geofencing service is already running
        val running = manager.getRunningServices(Integer.MAX_VALUE)
        for (item in running) {
            if (item.service.className == GeofencingService::class.java.name) {
                // A class-name match alone is not enough, so the uid check limits the match to a
                // service running under this app's own uid.
                if (context.applicationInfo.uid == item.uid) {
                    Timber.i("Running Geofencing service UID:${item.uid}")
                    return
                }
            }
        }

        // Start service
        Timber.i("Starting new Geofencing service")
        val newIntent = Intent(context, GeofencingService::class.java)
        // ContextCompat calls startForegroundService where the platform supports it and plain
        // startService otherwise.
        ContextCompat.startForegroundService(context, newIntent)
    }
}
