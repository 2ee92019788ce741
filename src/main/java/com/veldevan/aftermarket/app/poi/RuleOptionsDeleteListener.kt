/*
 * Delete choice in the rule options dialog: closes that dialog and opens a delete confirmation.
 */
package com.veldevan.aftermarket.app.poi

import android.view.View

import androidx.appcompat.app.AlertDialog

import com.veldevan.aftermarket.app.poi.accordion.models.RuleChildItem

/**
 * The properties are public so that RuleDeleteConfirmListener can read the fragment, position and
 * item back from this listener.
 */
internal class RuleOptionsDeleteListener(val fragment: PlacesFragment, val alertDialog: AlertDialog,
                                         val parentPosition: Int, val childItem: RuleChildItem) : View.OnClickListener {
    override fun onClick(view: View?) {
        alertDialog.dismiss()
        fragment.showDeleteConfirmationDialog(RuleDeleteConfirmListener(this))
    }
}
