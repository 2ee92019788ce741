/*
 * Kinds of place rule, each pairing a numeric id with a title string resource.
 */
package com.veldevan.aftermarket.app.poi

import com.veldevan.aftermarket.R

/**
 * ruleEnumId is not the ordinal: NOTIFY_WHEN_LEAVING has ordinal 0 but id 2, and no entry has id
 * 5.
 */
enum class Rule(val ruleEnumId: Int, val title: Int) {
    NOTIFY_WHEN_LEAVING(2, R.string.notify_when_leaving_rule_title),
    NOTIFY_WHEN_ARRIVING(1, R.string.notify_when_arriving_rule_title),
    MUST_BE_IN_GIVEN_TIME(4, R.string.must_be_in_given_time_rule_title),
    MUST_LEAVE_IN_GIVEN_TIME(3, R.string.must_leave_in_given_time_rule_title),
    REACH_ANOTHER_POI_IN_GIVEN_TIME(6, R.string.reach_another_poi_rule_title)
}
