/*
 * Dialog button handler that only closes the dialog and takes no other action.
 */
package com.veldevan.aftermarket.app.poi

import android.content.DialogInterface

internal object DeleteConfirmationListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.dismiss()
    }
}
