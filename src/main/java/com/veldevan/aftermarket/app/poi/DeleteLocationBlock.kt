/*
 * Deletes one location block from an accordion parent, meaning a location child plus the rule
 * children that follow it, up to the next location child. It collects the rule tags in that block
 * and asks the fragment to delete those rules. When that finishes, it either trims the parent's
 * child list or removes the whole parent from the adapter. If the location then has no primary or
 * secondary rules left locally, the place is deleted on the server and, once the server succeeds,
 * locally. run suspends until the rule deletion's deferred completes.
 */
package com.veldevan.aftermarket.app.poi

import com.veldevan.aftermarket.app.poi.accordion.models.ChildItem
import com.veldevan.aftermarket.app.poi.accordion.models.RuleChildItem
import com.veldevan.aftermarket.app.poi.accordion.placesAccordion.PlacesAdapter
import com.veldevan.aftermarket.utils.showServerError
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class DeleteLocationBlock(
    private val fragment: PlacesFragment,
    private val childPosition: Int,
    private val parentChildList: List<ChildItem>,
    private val parentPosition: Int,
    private val locationChildItem: ChildItem,
) {
    suspend fun run() {
        // Child items of type 100 start the next location
        val anotherLocationIndex = (childPosition + 1 until parentChildList.size).firstOrNull { parentChildList[it].type == PlacesAdapter.CHILD_LOCATION }
        // True when the block is not the parent's only content. Example: with children [L, R, R,
        // L, R] and childPosition 3, no later location exists, but 3 > 0, so only indices 3 to 4
        // are removed. With [L, R, R] at position 0, the whole parent goes.
        val hasOtherLocationItems = childPosition > 0 || anotherLocationIndex != null
        // subList is end-exclusive, so the block stops just before the next location child, or at
        // the end of the list.
        val itemsToBeRemoved = if (hasOtherLocationItems) parentChildList.subList(childPosition, anotherLocationIndex ?: parentChildList.size) else null
        // When the whole parent is removed, the rule tags are taken from the full child list
        // instead.
        val ruleTags = (itemsToBeRemoved ?: parentChildList).filterIsInstance<RuleChildItem>().map { it.tag }

        fragment.deleteRulesAsync(ruleTags) {
            GlobalScope.launch(Dispatchers.Main) {

                if (hasOtherLocationItems) {
                    fragment.placesAdapter.parentList[parentPosition].childItems =
                        parentChildList.filter { !itemsToBeRemoved!!.contains(it) }.toMutableList()
                    // The count equals the removed block's size, for example 5 - 3 = 2 in the
                    // example above.
                    fragment.placesAdapter.notifyChildRangeRemoved(
                        parentPosition,
                        childPosition,
                        (anotherLocationIndex ?: parentChildList.size) - childPosition
                    )
                } else {
                    fragment.placesAdapter.parentList.removeAt(parentPosition)
                    fragment.placesAdapter.notifyParentRemoved(parentPosition)

                    // Removing the last parent tells the listener that no rules remain at all.
                    if (fragment.placesAdapter.parentList.isEmpty()) {
                        fragment.fragmentEventsListener?.onAllRulesDeleted()
                    }
                }

                // This lookup runs after the rule deletion, so it checks whether any rule still
                // refers to this location as primary or secondary.
                val pnLocationWithRules = fragment.getLocationWithRulesAsync(locationChildItem.tag.toLong()).await()

                if (pnLocationWithRules.primaryRules.isEmpty() && pnLocationWithRules.secondaryRules.isEmpty()) {
                    PortalApiClient.getInstance().deleteUserPlace(
                        locationChildItem.tag.toLong(),
                        object : ServiceCallback<ServiceResponse<Void>> {
                            override fun onResult(response: ServiceResponse<Void>) {
                                if (response.isSuccessful) {
                                    // The local location is deleted only after the server
                                    // confirms, and this call's deferred is not awaited.
                                    fragment.deleteLocationAsync(locationChildItem.tag.toLong())
                                } else {
                                    showServerError(response)
                                }
                            }
                        }
                    )
                }
            }
        }.await()
    }
}
