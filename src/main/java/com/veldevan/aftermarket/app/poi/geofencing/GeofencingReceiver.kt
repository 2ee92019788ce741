package com.veldevan.aftermarket.app.poi.geofencing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receives PoiManager's alarm at the next start or end of a rule's time range, and registers the
 * geofences of the rules active from then on.
 */
class GeofencingReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == PoiManager.ACTION_INVALIDATE_GEOFENCING) {
            PoiManager.invalidate()
        }
    }
}
