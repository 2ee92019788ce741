/*
 * Relays two in-process events, car found and car lost, through LocalBroadcastManager. The notify
 * methods send an Intent that carries only an action string. A registered EventsReceiver subclass
 * receives it and has it routed to onMyCarFound or onMyCarLost. Each register call should be
 * paired with an unregister for the same receiver to stop deliveries.
 */
package com.veldevan.ibeacons

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * The action names are private, so only this object can send or match these events.
 */
private const val ACTION_MY_CAR_FOUND: String = "ACTION_MY_CAR_FOUND"
private const val ACTION_MY_CAR_LOST: String = "ACTION_MY_CAR_LOST"

object IBFHelper {

     fun registerEventsReceiver(appContext: Context, receiver: EventsReceiver) {
        val filter = IntentFilter()
        filter.addAction(ACTION_MY_CAR_FOUND)
        filter.addAction(ACTION_MY_CAR_LOST)
        LocalBroadcastManager.getInstance(appContext).registerReceiver(receiver, filter)
    }

     fun unregisterEventsReceiver(appContext: Context, receiver: EventsReceiver) {
        LocalBroadcastManager.getInstance(appContext).unregisterReceiver(receiver)
    }

    fun notifyMyCarFound(appContext: Context) {
        LocalBroadcastManager.getInstance(appContext)
            .sendBroadcast(Intent(ACTION_MY_CAR_FOUND))
    }

    fun notifyMyCarLost(appContext: Context) {
        LocalBroadcastManager.getInstance(appContext)
            .sendBroadcast(Intent(ACTION_MY_CAR_LOST))
    }


    abstract class EventsReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Any other action is ignored, though the filter built in registerEventsReceiver only
            // admits these two.
            when (intent.action) {
                ACTION_MY_CAR_FOUND -> onMyCarFound()
                ACTION_MY_CAR_LOST -> onMyCarLost()
            }
        }

        abstract fun onMyCarFound()

        abstract fun onMyCarLost()
    }


}
