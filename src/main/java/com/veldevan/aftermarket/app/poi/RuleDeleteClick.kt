/*
 * Handles deleting one rule child under a parent in the places accordion. It finds the child's
 * position and looks at the items just before and after it. If neither neighbour is a rule, it
 * hands off to deleting the whole location, passing the preceding item. Otherwise it deletes only
 * this rule through the fragment, then drops the rule from the parent's child list and tells the
 * adapter.
 */
package com.veldevan.aftermarket.app.poi

import com.veldevan.aftermarket.app.poi.accordion.models.RuleChildItem
import com.veldevan.aftermarket.app.poi.accordion.placesAccordion.PlacesAdapter

internal class RuleDeleteClick(private val fragment: PlacesFragment,
                               private val parentPosition: Int,
                               private val childItem: RuleChildItem) {

    fun run() {
        val parent = fragment.placesAdapter.getParentList().get(parentPosition)
        val children = parent.childList
        val childPosition = children.indexOf(childItem)
        // Position 0 or a missing child (-1) does nothing, because a preceding item is required.
        if (childPosition > 0) {
            val childBefore = children.get(childPosition - 1)
            // This is null when the rule is the last child.
            val childAfter = if (children.size > childPosition + 1) children.get(childPosition + 1) else null
            // rule item
            if (childBefore.type != PlacesAdapter.CHILD_RULE &&
                    (childAfter == null || childAfter.type != PlacesAdapter.CHILD_RULE)) {
                // No neighbouring rule, so the location itself is deleted
                fragment.onLocationDeleteClicked(parentPosition, childBefore)
            } else {
                // A neighbouring rule remains, so only this rule is removed
                fragment.deleteRulesAsync(listOf(childItem.tag)) {
                    // The parent is read again after the async delete. The new child list is still
                    // filtered from the list captured before the request. For example, with
                    // children [location, ruleA, ruleB], deleting ruleB at index 2 finds ruleA
                    // before it, so only ruleB is removed and index 2 is reported.
                    val parent = fragment.placesAdapter.getParentList().get(parentPosition)
                    parent.childItems = children.filter { it != childItem }.toMutableList()
                    fragment.placesAdapter.notifyChildRemoved(parentPosition, childPosition)
                }
            }
        }
    }
}
