/*
 * Turns a stored rule on or off. It loads the rule, sets its flag, builds the server request and
 * shows the progress overlay before sending the update. RuleSwitchCallback receives the reply.
 */
package com.veldevan.aftermarket.app.poi

import android.view.View
import android.widget.FrameLayout

import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.utils.preparePlaceRule
import com.veldevan.portalapiclient.PortalApiClient

internal suspend fun PlacesFragment.applyRuleSwitch(ruleId: Int, enabled: Boolean) {
    val ruleToUpdate = loadRuleByIdAsync(ruleId.toLong()).await()
    // The flag is changed before preparePlaceRule so the request carries the new state.
    ruleToUpdate.rule.enabled = enabled

    val placeRule = preparePlaceRule(ruleToUpdate, ruleToUpdate.timeRanges, ruleToUpdate.rule.vehicleId)

    // view!! throws if the fragment has no view.
    val progressBar = view!!.findViewById<FrameLayout>(R.id.progress)
    progressBar.visibility = View.VISIBLE

    PortalApiClient.getInstance().updatePlaceRule(placeRule, ruleToUpdate.rule.id, RuleSwitchCallback(RuleSwitchClick(this, ruleId), ruleToUpdate))
}
