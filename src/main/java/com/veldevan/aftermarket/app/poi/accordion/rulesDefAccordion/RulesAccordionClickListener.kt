/*
 * Callbacks that the accordion rows send to their host: taps on quick definitions, locations, add
 * rows and the advanced-mode row, switch changes, and a request to edit a rule's parameters
 * starting from their current values.
 */
package com.veldevan.aftermarket.app.poi.accordion.rulesDefAccordion

import com.veldevan.aftermarket.app.poi.Rule
import com.veldevan.aftermarket.app.poi.accordion.models.ChildItem
import com.veldevan.aftermarket.app.poi.db.entities.PNTimeRange

interface RulesAccordionClickListener {
    fun onQuickDefClicked(ruleEnumId: Int)
    fun onSwitchChanged(childItem: ChildItem)
    fun onAddVehicleClicked()
    fun onAddLocationClicked()
    fun onLocationClicked(locationId: Int)
    fun onAdvancedModeChosen()

    fun onSetRuleParamsClicked(rule: Rule, timeRanges: List<PNTimeRange>?, secondaryLocationId: Long?, timeToReachSecondaryLocation: Long?)
}
