/*
 * Confirm handler: closes the confirmation, then asks the fragment to delete the rule that the
 * options listener was built for.
 */
package com.veldevan.aftermarket.app.poi

import android.content.DialogInterface

internal class RuleDeleteConfirmListener(private val outer: RuleOptionsDeleteListener) : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
        outer.fragment.onRuleDeleteClicked(outer.parentPosition, outer.childItem)
    }
}
