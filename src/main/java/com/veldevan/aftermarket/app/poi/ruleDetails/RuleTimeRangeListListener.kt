/*
 * Callbacks for a time range list row click and its delete button, by index.
 */
package com.veldevan.aftermarket.app.poi.ruleDetails

interface RuleTimeRangeListListener {

  fun onTimeRangeItemClicked(index: Int)

  fun onTimeRangeDeleteButtonClicked(index: Int)
}
