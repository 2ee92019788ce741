/*
 * Shows a static layout with no logic of its own. When the app configuration enables Flurry, it
 * logs a page view and starts a timed event in onStart, then ends that event in onStop.
 */
package com.veldevan.aftermarket.app.gamification

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.flurry.android.FlurryAgent
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.utils.ConfigurationHelper

class TrophiesCabinetImageFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_trophies_cabinet_image, container, false)
    }

    override fun onStart() {
        super.onStart()
        if (ConfigurationHelper.getInstance(activity).isFlurryEnabled) {
            FlurryAgent.onPageView()
            FlurryAgent.logEvent("Trophy Cabinet Images Screen", true)
        }
    }

    override fun onStop() {
        super.onStop()
        if (ConfigurationHelper.getInstance(activity).isFlurryEnabled) {
            // The name must match the one used in onStart exactly, or the timed event is not
            // closed.
            FlurryAgent.endTimedEvent("Trophy Cabinet Images Screen")
        }
    }
}
