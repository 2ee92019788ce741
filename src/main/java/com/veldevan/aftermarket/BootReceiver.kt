/*
 * On device boot, when the configuration shows the place-notification navigation item, counts
 * stored rules on a background dispatcher and starts the POI service only if at least one rule
 * exists.
 */
package com.veldevan.aftermarket

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.veldevan.aftermarket.app.poi.PlaceNotificationHelper
import com.veldevan.aftermarket.app.poi.db.PNDatabase
import com.veldevan.aftermarket.utils.ConfigurationHelper
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class BootReceiver : BroadcastReceiver() {
	override fun onReceive(context: Context?, intent: Intent?) {
		if (Intent.ACTION_BOOT_COMPLETED == intent?.action && ConfigurationHelper.getInstance(context).hasPlaceNotificationsNavigationItem() && context != null) {
 			GlobalScope.launch(Dispatchers.Main) {
				// Awaiting the async count suspends this main-thread coroutine without blocking
				// it, and a count of zero leaves the service unstarted.
				if (getRulesCount(context).await() > 0) {
 					PlaceNotificationHelper.runPOIService(context)
				}
			}
		}
	}

	private fun getRulesCount(context: Context): Deferred<Long> {
		return GlobalScope.async {
			PNDatabase.getInstance(context).ruleDao.getRulesCount()
		}
	}
}
