/*
 * Handles the server reply to a rule update. On success it stores the edited rule locally under
 * the id the server returned, then reloads the fragment's adapter. On failure it shows the server
 * error.
 */
package com.veldevan.aftermarket.app.poi

import com.veldevan.aftermarket.app.poi.db.PNDatabase
import com.veldevan.aftermarket.app.poi.db.relations.PNRuleFullSet
import com.veldevan.aftermarket.utils.showServerError
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.poi.PlaceRule

import kotlin.coroutines.Continuation

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

internal class ReachLocationRuleCallback<T>(private val ruleEdited: PNRuleFullSet, private val parentIndex: Int,
                                            private val fragment: PlacesFragment, private val ruleIdEdited: Int,
                                            private val secondaryLocationId: Long, private val secondaryLocationName: String,
                                            private val duration: Long,
                                            private val continuation: Continuation<*>
) : ServiceCallback<ServiceResponse<Any>> {
    override fun onResult(response: ServiceResponse<Any>?) {
        // A null response throws a NullPointerException here.
        if (response!!.isSuccessful) {
            GlobalScope.launch(Dispatchers.Main) {
                // The database write runs on the default dispatcher and is awaited, so the reload
                // below sees the replaced rule; a result that is not a PlaceRule throws
                // ClassCastException.
                GlobalScope.async { PNDatabase.getInstance(fragment.context).replaceRule(ruleEdited, (response.result as PlaceRule).id) }.await()
                fragment.reloadAdapterAsync().await()
            }
        } else showServerError(response)
    }
}
