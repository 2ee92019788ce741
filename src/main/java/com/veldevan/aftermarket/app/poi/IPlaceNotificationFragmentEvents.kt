package com.veldevan.aftermarket.app.poi

/**
 * Hosts of the rule and place fragments implement this to react to rule changes.
 */
interface IPlaceNotificationFragmentEvents {
    /**
     * Called after rules are created
     */
    fun onRulesCreated()

    /**
     * Called after all rules are deleted
     */
    fun onAllRulesDeleted()
}
