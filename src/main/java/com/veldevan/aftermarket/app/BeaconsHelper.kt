/*
 * Listens for beacon events sent through LocalBroadcastManager and turns each one it recognises
 * into a stored notification in NotificationsRepo. configure registers the receiver and
 * onAppTerminate unregisters it, and each does so only when the "MBeacons" notification setting is
 * enabled, so the two calls pair up only if the setting reads the same both times. Five of the
 * actions become localised MBEACON_COMMON entries right away. Missing-beacon events are stored
 * separately as MBEACON_MISSING, in a coroutine, and skipped when they repeat the latest stored
 * message.
 */
package com.veldevan.aftermarket.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.notifications.NotificationsRepo
import com.veldevan.aftermarket.app.notifications.model.Notification
import com.veldevan.aftermarket.utils.ConfigurationHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.joda.time.DateTime

object BeaconsHelper {

    private val TAG = BeaconsHelper::class.java.simpleName

    /**
     * This is a single shared instance, so unregisterReceiver, which matches by instance, removes
     * the same receiver that was registered.
     */
    val eventReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            Log.d(TAG, "Mbeacon event received: ${intent?.action}")

            // The text is null when the context or intent is null or the action is not handled
            // here, and then nothing is stored below; each handled action puts the KEY_NAME extra
            // into its own title string.
            val notificationText = context
                    ?.let { ctx ->
                        intent?.let { action ->
                            when (action.action) {
                                "ACTION_IN_RANGE" -> ctx.getString(
                                        R.string.beacon_in_range_notification_title,
                                        action.getStringExtra("KEY_NAME")
                                )
                                "ACTION_OUT_RANGE" -> ctx.getString(
                                        R.string.beacon_out_range_notification_title,
                                        action.getStringExtra("KEY_NAME")
                                )
                                "ACTION_PAIRED" -> ctx.getString(
                                        R.string.beacon_paired_notification_title,
                                        action.getStringExtra("KEY_NAME")
                                )
                                "ACTION_UNPAIRED" -> ctx.getString(
                                        R.string.beacon_unpaired_notification_title,
                                        action.getStringExtra("KEY_NAME")
                                )
                                "ACTION_UPDATED" -> ctx.getString(
                                        R.string.beacon_updated_notification_title,
                                        action.getStringExtra("KEY_NAME")
                                )
                                "ACTION_MISSING_BEACONS" -> {
                                    // This can be null when the KEY_MSG extra is absent.
                                    val msg = action.getStringExtra("KEY_MSG")

                                    // Only record the message if it differs from the latest one
                                    GlobalScope.launch(Dispatchers.Main) {
                                        // Sorting by dateTime picks the newest stored
                                        // missing-beacon entry; lastOrNull gives null when there
                                        // is none.
                                        val lastNotification = NotificationsRepo
                                                .getByType(Notification.Type.MBEACON_MISSING)
                                                .sortedBy { it.dateTime }
                                                .lastOrNull()

                                        // With an empty repo and msg "X", null differs from "X"
                                        // and the entry is added; a second "X" matches the stored
                                        // title and is skipped; a null msg against an empty repo
                                        // matches and is skipped.
                                        if (msg != lastNotification?.title) {
                                            NotificationsRepo.add(
                                                    Notification(
                                                            Notification.Type.MBEACON_MISSING,
                                                            DateTime(),
                                                            msg
                                                    )
                                            )
                                        }
                                    }
                                    // Returning null keeps the common path below from storing this
                                    // event a second time; the coroutine does the storing.
                                    null
                                }
                                else -> null
                            }
                        }
                    }

            // Only non-null text is stored, as an MBEACON_COMMON entry stamped with the current
            // time.
            notificationText?.also {
                NotificationsRepo.add(
                        Notification(
                                Notification.Type.MBEACON_COMMON,
                                DateTime(),
                                notificationText
                        )
                )
            }
        }

    }

    fun configure(context: Context) {
        if (ConfigurationHelper.getInstance(context).isNotificationEnabled("MBeacons")) {
            registerEventReceiver(context)
        }
    }

    fun onAppTerminate(context: Context) {
        if (ConfigurationHelper.getInstance(context).isNotificationEnabled("MBeacons")) {
            unregisterEventReceiver(context)
        }
    }

    private fun registerEventReceiver(context: Context) {
        IntentFilter().apply {
            addAction("ACTION_IN_RANGE")
            addAction("ACTION_OUT_RANGE")
            addAction("ACTION_PAIRED")
            addAction("ACTION_UNPAIRED")
            addAction("ACTION_UPDATED")
            // These six action strings must match the when branches above; an action added here
            // without a branch is received but ignored.
            addAction("ACTION_MISSING_BEACONS")
        }.also {
            LocalBroadcastManager.getInstance(context).registerReceiver(eventReceiver, it)
        }
    }

    private fun unregisterEventReceiver(context: Context) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(eventReceiver)
    }
}
