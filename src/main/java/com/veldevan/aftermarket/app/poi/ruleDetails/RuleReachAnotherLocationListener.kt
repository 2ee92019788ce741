/*
 * Callbacks from the list rows to the activity that owns the selection.
 */
package com.veldevan.aftermarket.app.poi.ruleDetails

interface RuleReachAnotherLocationListener {
    fun onDefineTimeClicked()
    fun onLocationClicked(id: Long)
}
