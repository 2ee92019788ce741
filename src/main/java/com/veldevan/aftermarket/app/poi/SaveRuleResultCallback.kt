/*
 * Takes the server's answer to a place-rule creation request and, on success, copies the new rule
 * into the local database. The local rule keeps the server's id. Its type, vehicle, locations,
 * timing and notification flags come from the selected accordion items and constructor values. The
 * rule row is saved first, and its generated id is written into each time range before the ranges
 * are saved. Only after that does callback run, on the main thread.
 */
package com.veldevan.aftermarket.app.poi

import android.view.View
import android.widget.FrameLayout

import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.poi.accordion.models.ChildItem
import com.veldevan.aftermarket.app.poi.accordion.models.RuleChildItem
import com.veldevan.aftermarket.app.poi.db.entities.PNRule
import com.veldevan.aftermarket.app.poi.db.entities.PNTimeRange
import com.veldevan.aftermarket.utils.showServerError
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.poi.PlaceRule

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Handles the server answer for a created place rule: on success the rule and its time ranges
 * are stored locally before [callback] runs, otherwise the server error is shown.
 */
internal class SaveRuleResultCallback<T>(
        private val selectedRule: ChildItem,
        private val cooldownTimeout: Int,
        private val isPushRequired: Boolean,
        private val isEmailRequired: Boolean,
        private val selectedLocation: ChildItem,
        private val selectedVehicle: ChildItem,
        private val fragment: RulesDefinitionFragment,
        private val selectedLocationsList: List<T>,
        private val selectedRulesList: List<T>,
        private val selectedReceivingMethodsList: List<T>,
        private val callback: () -> Unit
) : ServiceCallback<ServiceResponse<Any>> {

    /**
     * Called when the server request completes, with the server's response.
     */
    override fun onResult(response: ServiceResponse<Any>?) {
        // Hidden before the branch so the spinner goes away on both success and server error;
        // skipped if the fragment's view is already gone.
        fragment.view?.findViewById<FrameLayout>(R.id.progress)?.visibility = View.GONE
        // The response is forced non-null, so a null response throws before either branch runs.
        when {
            // GlobalScope is not tied to the fragment's lifecycle, so the database work continues
            // after the fragment goes away.
            response!!.isSuccessful -> GlobalScope.launch(Dispatchers.Main) {
                val pnRule = PNRule()
                pnRule.id = (response.result as PlaceRule).id
                // After this cast, selectedRule is smart-cast to RuleChildItem, which lets the
                // lines below read its rule fields. Any other ChildItem throws ClassCastException.
                pnRule.ruleId = (selectedRule as RuleChildItem).rule.ruleEnumId.toLong()
                pnRule.vehicleId = selectedVehicle.tag
                pnRule.enabled = true
                pnRule.primaryLocationId = selectedLocation.tag.toLong()
                // Without a secondary location, both ends use the primary one. For example,
                // primary 7 with no secondary stores 7 twice. A missing travel time becomes 0.
                pnRule.secondaryLocationId = selectedRule.secondaryLocationId ?: pnRule.primaryLocationId
                pnRule.timeToReachSecondaryLocation = selectedRule.timeToReachSecondaryLocation ?: 0
                pnRule.cooldown = cooldownTimeout
                pnRule.pushEnabled = isPushRequired
                pnRule.mailEnabled = isEmailRequired
                // The wait is needed because the generated id is the foreign key for the time
                // ranges. A null id throws here.
                val newRuleId = fragment.saveRuleToDB(pnRule).await()!!
                if (selectedRule.rule == Rule.NOTIFY_WHEN_ARRIVING || selectedRule.rule == Rule.NOTIFY_WHEN_LEAVING) {
                    // Arrival/leave rules are always active
                    val alwaysTimeRange = PNTimeRange.getAlwaysTimeRange()
                    alwaysTimeRange.ruleId = newRuleId
                    fragment.saveTimeRangeToDB(alwaysTimeRange).await()
                } else {
                    // Null timeRanges saves no ranges, but callback still runs.
                    selectedRule.timeRanges?.let {
                        for (timeRange in it) {
                            // Updates the selected item's own range objects in place.
                            timeRange.ruleId = newRuleId
                        }
                        fragment.saveTimeRangesToDB(it).await()
                    }
                }
                // Runs only after every database write above has been awaited.
                callback()
            }
            else -> showServerError(response)
        }
    }
}
