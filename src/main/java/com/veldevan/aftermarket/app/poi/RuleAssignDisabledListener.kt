package com.veldevan.aftermarket.app.poi

import android.view.View

//do nothing
internal object RuleAssignDisabledListener : View.OnClickListener {
    /**
     * Shared singleton set on the grey assign button so its taps are swallowed.
     */
    override fun onClick(v: View?) {}
}
