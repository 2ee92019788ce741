/*
 * Sets up the rule's assign-to-vehicle button on the fragment. The button is active only when more
 * than one vehicle is loaded; otherwise it is greyed out and does nothing.
 */
package com.veldevan.aftermarket.app.poi

import android.graphics.Color
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.veldevan.aftermarket.app.poi.accordion.models.RuleChildItem

internal fun PlacesFragment.bindRuleAssignButton(ruleAssignButton: TextView?, parentPosition: Int,
                                                 childItem: RuleChildItem, alertDialog: AlertDialog) {
    // With one vehicle or none there is nothing to reassign to. A null button is skipped by the
    // safe calls.
    if (loadVehiclesList().size > 1) {
        ruleAssignButton?.setTextColor(Color.BLACK)
        ruleAssignButton?.setOnClickListener(RuleAssignVehicleListener(this, parentPosition, childItem, alertDialog))
    } else ruleAssignButton?.apply {
        setTextColor(Color.GRAY)
        setOnClickListener(RuleAssignDisabledListener)
    }
}
