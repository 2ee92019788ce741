/*
 * Handles the server reply to a rule switch request. It always hides the progress overlay first.
 * On success it replaces the local rule record using the id the server returned, then reloads that
 * rule. It then finds the matching rule child in the adapter by the click's rule id, swaps in a
 * rebuilt item and notifies the adapter. On failure it shows the server error.
 */
package com.veldevan.aftermarket.app.poi

import android.view.View
import android.widget.FrameLayout
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.poi.accordion.models.ChildItem
import com.veldevan.aftermarket.app.poi.accordion.models.RuleChildItem
import com.veldevan.aftermarket.app.poi.accordion.placesAccordion.PlacesAdapter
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

internal class RuleSwitchCallback(private val click: RuleSwitchClick,
                                  private val ruleEdited: PNRuleFullSet) : ServiceCallback<ServiceResponse<Any>?> {
    override fun onResult(response: ServiceResponse<Any>?) {
        val progress = click.fragment.view!!.findViewById<FrameLayout>(R.id.progress)
        progress.visibility = View.GONE
        if (response!!.isSuccessful) {
            // The coroutine runs on the main dispatcher so the adapter can be changed safely. The
            // database replacement runs in a separate async block and is awaited first, so the
            // reload sees the replaced rule.
            GlobalScope.launch(Dispatchers.Main) {
                val placeRuleId = (response.result as PlaceRule).id
                GlobalScope.async {
                    PNDatabase.getInstance(click.fragment.context).replaceRule(ruleEdited, (response.result as PlaceRule).id)
                }.await()
                // The rule is loaded by the server's new id, while the search below matches the
                // click's rule id.
                val rule = click.fragment.loadRuleByIdAsync(placeRuleId).await()
                var parentPosition: Int? = null
                var childPosition: Int? = null
                for (parentIndex in 0 until click.fragment.placesAdapter.getParentList().size) {
                    val parentItem = click.fragment.placesAdapter.getParentList()[parentIndex]
                    val childList = parentItem.childList
                    // This holds the last inspected child. After the break it is the matched rule
                    // item.
                    var childItem: ChildItem? = null
                    for (childIndex in 0 until childList.size) {
                        val obj = childList[childIndex]
                        childItem = obj
                        // rule item
                        if (obj.type == PlacesAdapter.CHILD_RULE && obj.tag == click.ruleId) {
                            parentPosition = parentIndex
                            childPosition = childIndex
                            break
                        }
                    }
                    // childPosition is set only by a match, so the search stops at the first
                    // parent that holds the rule.
                    if (childPosition != null) {
                        val ruleItem = childItem as RuleChildItem
                        // This copies the child list and replaces only the matched entry. The new
                        // item is built from the old item's rule and the freshly loaded rule.
                        parentItem.childItems = childList.toMutableList().also { it[childPosition] = click.fragment.createRuleChildItem(ruleItem.rule, rule) }
                        break
                    }
                }
                // If no child matched, nothing is notified.
                if (parentPosition != null && childPosition != null) {
                    click.fragment.placesAdapter.notifyChildChanged(parentPosition, childPosition)
                }
            }
        } else {
            showServerError(response)
        }
    }
}
