/*
 * Foreground service that keeps registered geofences in step with the rule database. While it
 * lives it observes every stored rule set through LiveData; changes are debounced on a Handler,
 * then PoiManager's rule map is rebuilt from the current insured vehicle's rules and invalidated.
 * onCreate starts observing and goes foreground, and onDestroy drops the observer and any pending
 * rebuild so nothing runs after the service is gone.
 */
package com.veldevan.aftermarket.app.poi.geofencing

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.MyApplication
import com.veldevan.aftermarket.app.poi.db.PNDatabase
import com.veldevan.aftermarket.app.poi.db.relations.PNRuleFullSet
import com.veldevan.aftermarket.utils.NotificationHelper
import com.veldevan.aftermarket.utils.SmartDriveHelper

class GeofencingService : Service(), Observer<List<PNRuleFullSet>> {

    private val poiManager: PoiManager = PoiManager

    /**
     * lazy postpones the database lookup to its first use in onCreate, after the service's context
     * is attached.
     */
    private val rulesData: LiveData<List<PNRuleFullSet>> by lazy {
        PNDatabase.getInstance(this).ruleFullSetDao.allSync
    }

    private val handler = Handler()
    /**
     * Clearing first removes the previous rules' geofences while the client is connected; then
     * only rules whose vehicleId matches the current insured vehicle are added, and invalidate
     * registers them. If the LiveData has no value yet, nothing is added, so no geofences remain.
     */
    private val invalidatePOIRunnable = Runnable {
        poiManager.clearPlaceRules()
        val vehicleId = MyApplication.getInstance().getInsuredVehicleId()
        rulesData.value?.filter {
            pnRuleFullSetBase ->  pnRuleFullSetBase.rule.vehicleId == vehicleId
        }?.forEach {
            poiManager.addPlaceRule(it)
        }

        poiManager.invalidate()
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        rulesData.observeForever(this)

        showNotification("Geofence service is working")
    }

    override fun onDestroy() {
        rulesData.removeObserver(this)
        handler.removeCallbacks(invalidatePOIRunnable)
        super.onDestroy()
    }

    /**
     * Removing any pending run first collapses a burst into one rebuild: three changes 100 ms
     * apart run it once, 500 ms after the last.
     */
    override fun onChanged(t: List<PNRuleFullSet>?) {
        handler.removeCallbacks(invalidatePOIRunnable)
        //Let further changes arrive before invalidating
        handler.postDelayed(invalidatePOIRunnable, 500)
    }

    /**
     * Only from Android O is the service moved to the foreground, with the helper's notification
     * if it returns one and otherwise a fallback; below O nothing is shown and msg is unused.
     */
    private fun showNotification(msg: String) {
        // at least android O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            var notification = SmartDriveHelper.getNotificationForForegroundService()
            notification?.let {
                startForeground(
                    SmartDriveHelper.getNotificationRefIdForForegroundService(),
                    notification)
            } ?: run {
                val deleteIntent = Intent()
                val appId = SmartDriveHelper.getAppPrefix(this)
                deleteIntent.putExtra("com.veldevan.android.APP_ID_KEY", appId)
                deleteIntent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                val dismissPendingIntent = PendingIntent.getBroadcast(
                    applicationContext, 0, deleteIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
                )

                // Fallback notification: ongoing, hidden on the lock screen by VISIBILITY_SECRET,
                // and tapping it sends the broadcast built above with the app prefix extra.
                val notificationHelper = NotificationHelper(this)
                val builder = notificationHelper.getNotification(
                    this.getString(R.string.app_name),
                    msg,
                    R.drawable.ic_launcher
                )
                    .setContentIntent(dismissPendingIntent)
                    .setVisibility(Notification.VISIBILITY_SECRET)
                    .setOngoing(true)
                notification = builder.build()

                startForeground(
                    NOTIFICATION_REF,
                    notification
                )
            }

        }

    }

    companion object {
        /**
         * Id used only for the fallback notification; the helper's notification comes with the
         * helper's own id.
         */
        private const val NOTIFICATION_REF = 2001
    }
}
