package com.veldevan.aftermarket.app.poi

/**
 * The rule switch that was flipped: the list's fragment and the rule item's tag, read by
 * RuleSwitchCallback when the portal answers.
 */
internal class RuleSwitchClick(val fragment: PlacesFragment, val ruleId: Int)
