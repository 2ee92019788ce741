package com.veldevan.aftermarket.app.poi

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.poi.db.PNDatabase

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class PlaceNotificationsFragment : Fragment(),
        IPlaceNotificationFragmentEvents {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_place_notifications, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Show the places when rules exist, otherwise let the user define rules
        GlobalScope.launch(Dispatchers.Main) {
            // The count is read off the main thread. Awaiting suspends without blocking the UI.
            val rulesCount = getRulesCount().await()
            if (rulesCount > 0)
                openPlaceFragment()
            else
                openRulesDefinitionFragment()
        }
    }

    override fun onRulesCreated() {
        // Show the places first, then make sure the geofencing service is running for the new
        // rules.
        openPlaceFragment()
        PlaceNotificationHelper.runPOIService(activity)
    }

    /**
     * With no rules left, the user goes back to defining them.
     */
    override fun onAllRulesDeleted() {
        openRulesDefinitionFragment()
    }

    private fun replaceFragment(fragment: Fragment) {
        val transaction = fragmentManager!!.beginTransaction()
        transaction.replace(R.id.layout_content, fragment)
        transaction.commit()
    }

    private fun openPlaceFragment() {
        val fragment = PlacesFragment()
        // The child fragment reports rule changes back here.
        fragment.fragmentEventsListener = this
        replaceFragment(fragment)
    }

    private fun openRulesDefinitionFragment() {
        val fragment = RulesDefinitionFragment()
        fragment.fragmentEventsListener = this
        replaceFragment(fragment)
    }

    /**
     * No dispatcher is given, so this runs on Dispatchers.Default and keeps the database read off
     * the main thread.
     */
    private fun getRulesCount(): Deferred<Long> = GlobalScope.async {
        val db = PNDatabase.getInstance(this@PlaceNotificationsFragment.context)
        val ruleDao = db.ruleDao
        ruleDao.rulesCount
    }
}
