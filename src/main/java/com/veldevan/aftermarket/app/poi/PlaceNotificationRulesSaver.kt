package com.veldevan.aftermarket.app.poi

import kotlinx.coroutines.CoroutineScope

/** Saves the defined rules and notifies the listener once all of them are stored. */
internal class PlaceNotificationRulesSaver(private val fragment: RulesDefinitionFragment) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The answers come after every request is sent, so sent holds their number by then.
        var sent = 0
        var stored = 0
        sent = fragment.generateAndSaveRules {
            // With no listener attached, the rules are still saved, just without notification.
            if (++stored == sent) fragment.fragmentEventsListener?.onRulesCreated()
            Unit
        }
    }
}
