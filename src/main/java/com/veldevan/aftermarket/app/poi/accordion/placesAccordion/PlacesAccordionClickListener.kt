/*
 * Callbacks handed through the places adapter to its view holders for rule taps, rule more
 * buttons, rule switches, location edit or delete, and new point requests by vehicle id.
 */
package com.veldevan.aftermarket.app.poi.accordion.placesAccordion

import com.veldevan.aftermarket.app.poi.accordion.models.ChildItem
import com.veldevan.aftermarket.app.poi.accordion.models.RuleChildItem

interface PlacesAccordionClickListener {
  fun onRuleClicked(ruleChildItem : RuleChildItem)

  fun onRuleMoreButtonClicked(ruleChildItem : RuleChildItem, parentCode : Int)

  fun onRuleSwitchClicked(ruleId : Int, isChecked : Boolean)

  fun onLocationEditClicked(locationId : Int)

  fun onLocationDeleteClicked(parentCode : Int, childItem : ChildItem)

  fun onNewPoiClicked(vehicleId : Int)
}
