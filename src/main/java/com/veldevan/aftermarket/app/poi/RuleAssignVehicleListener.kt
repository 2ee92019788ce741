/*
 * Click handler that opens the vehicle assignment screen for one rule and then closes the rule
 * options dialog.
 */
package com.veldevan.aftermarket.app.poi

import android.view.View

import androidx.appcompat.app.AlertDialog

import com.veldevan.aftermarket.app.poi.accordion.models.RuleChildItem
import com.veldevan.aftermarket.app.poi.ruleDetails.AssignToVehicleActivity

internal class RuleAssignVehicleListener(private val fragment: PlacesFragment, private val parentPosition: Int,
                                         private val childItem: RuleChildItem, private val alertDialog: AlertDialog) : View.OnClickListener {
    override fun onClick(view: View?) {
        // parentPosition must still index the adapter's parent list, or this throws.
        val parentItem = fragment.placesAdapter.getParentList()[parentPosition]
        // context!! throws if the fragment is detached. The result returns to the fragment's
        // onActivityResult under request code 10004.
        fragment.startActivityForResult(AssignToVehicleActivity
            .getActivityIntent(fragment.context!!, parentItem.tag, childItem.tag), 10004)
        alertDialog.dismiss()
    }
}
