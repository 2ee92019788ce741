/*
 * Click handler whose clicks have no effect.
 */
package com.veldevan.aftermarket.app.poi

import android.view.View

internal object RuleOptionsEmptyListener : View.OnClickListener {
    override fun onClick(view: View?) {
        //do nothing
    }
}
