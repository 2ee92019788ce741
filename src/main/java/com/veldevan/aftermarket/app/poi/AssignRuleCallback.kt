/*
 * Handles the server's reply to assigning an edited rule to a vehicle. On success it builds a
 * local PNRule from the edited rule's settings, using the id the server returned and the selected
 * vehicle, and saves it. It then copies any time ranges onto the new local rule id, saves them and
 * reloads the fragment's adapter. Each step runs on the main dispatcher and is awaited, so the
 * time ranges are only built once the rule's local id is known. On failure the server error is
 * shown and nothing is stored.
 */
package com.veldevan.aftermarket.app.poi

import com.veldevan.aftermarket.app.poi.db.entities.PNRule
import com.veldevan.aftermarket.app.poi.db.entities.PNTimeRange
import com.veldevan.aftermarket.app.poi.db.relations.PNRuleFullSet
import com.veldevan.aftermarket.utils.showServerError
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.poi.PlaceRule

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class AssignRuleCallback<T>(
    private val selectedVehicleId: Int, private val fragment: PlacesFragment,
    private val selectedVehiclesIdList: IntArray, private val ruleEdited: PNRuleFullSet,
) :
    ServiceCallback<ServiceResponse<Any>> {
    override fun onResult(response: ServiceResponse<Any>) {
        if (response.isSuccessful) {
            GlobalScope.launch(Dispatchers.Main) {
                //This saves one rule.
                val ruleToSave = PNRule()
                // The row id comes from the server's PlaceRule result, while ruleId and the other
                // settings are copied from the edited rule.
                ruleToSave.id = (response.result as PlaceRule).id
                ruleToSave.ruleId = ruleEdited.rule.ruleId
                ruleToSave.vehicleId = selectedVehicleId
                ruleToSave.enabled = ruleEdited.rule.enabled
                ruleToSave.primaryLocationId = ruleEdited.rule.primaryLocationId
                ruleToSave.secondaryLocationId = ruleEdited.rule.secondaryLocationId
                ruleToSave.timeToReachSecondaryLocation = ruleEdited.rule.timeToReachSecondaryLocation
                ruleToSave.cooldown = ruleEdited.rule.cooldown
                ruleToSave.pushEnabled = ruleEdited.rule.pushEnabled
                ruleToSave.mailEnabled = ruleEdited.rule.mailEnabled

                // The id returned by this save becomes the foreign key of every time range below,
                // so the save must finish before they are built.
                val ruleID = fragment.saveRuleToDBAsync(ruleToSave).await()

                // A null or empty time-range list skips the time-range save; the rule is still
                // stored and the adapter still reloads.
                if (ruleEdited.timeRanges != null && ruleEdited.timeRanges!!.isNotEmpty()) {
                    val timeRanges: MutableList<PNTimeRange> = mutableListOf()
                    ruleEdited.timeRanges!!.forEach {
                        val timeRange = PNTimeRange()
                        timeRange.ruleId = ruleID
                        timeRange.startTime = it.startTime
                        timeRange.endTime = it.endTime
                        timeRange.days = it.days
                        timeRange.repeating = it.repeating
                        timeRanges += timeRange
                    }
                    fragment.saveTimeRangesToDBAsync(timeRanges).await()
                }
                // Reloading comes after both saves so that the list shows the rows just written.
                fragment.reloadAdapterAsync().await()
            }
        } else {
            showServerError(response)
        }
    }

}
