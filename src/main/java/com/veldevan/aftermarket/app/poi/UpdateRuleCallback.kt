/*
 * On a successful portal answer, the database write runs in a background coroutine and the
 * main-thread coroutine waits for it before reloading the places list. The reload therefore reads
 * the rule already stored under its new id. An unsuccessful answer goes to showServerError
 * instead.
 */
package com.veldevan.aftermarket.app.poi

import com.veldevan.aftermarket.app.poi.db.PNDatabase
import com.veldevan.aftermarket.app.poi.db.relations.PNRuleFullSet
import com.veldevan.aftermarket.utils.showServerError
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.poi.PlaceRule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Result of updating a reach-another-location rule from the places list: the rule is stored again
 * under the id the portal returned, then the list is reloaded.
 */
internal class UpdateRuleCallback(private val ruleEdited: PNRuleFullSet, private val parentIndex: Int,
                                  private val fragment: PlacesFragment, private val ruleIdEdited: Int,
                                  private val secondaryLocationId: Long, private val secondaryLocationName: String?,
                                  private val duration: Long) : ServiceCallback<ServiceResponse<Any>> {
    override fun onResult(response: ServiceResponse<Any>?) {
        if (response!!.isSuccessful) {
            GlobalScope.launch(Dispatchers.Main) {
                // async without a dispatcher runs on Dispatchers.Default, keeping the Room
                // transaction off the main thread; await suspends the main coroutine until
                // replaceRule returns.
                GlobalScope.async { PNDatabase.getInstance(fragment.context).replaceRule(ruleEdited, (response.result as PlaceRule).id) }.await()
                // Reloading only after the await keeps the list from reading the old rows.
                fragment.reloadAdapterAsync().await()
            }
        } else showServerError(response)
    }
}
