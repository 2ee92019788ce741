package com.veldevan.aftermarket.app.poi

import kotlinx.coroutines.CoroutineScope

/** Saves the defined rules and notifies the listener once they are created. */
internal class PlaceNotificationRulesSaver(private val fragment: RulesDefinitionFragment) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        fragment.generateAndSaveRules {
            // With no listener attached, the rules are still saved, just without notification.
            fragment.fragmentEventsListener?.onRulesCreated()
            Unit
        }
    }
}
