/*
 * Works as a container that decides which child screen fills the content layout. When its view is
 * created, it counts the stored rules on the default dispatcher, then shows the places list if any
 * rules exist, or the rule definition screen if none do. Both children report back through the
 * events interface: creating rules switches to the places list and starts the geofencing service,
 * while deleting every rule switches back to definition. A per-view Job ties both coroutines to
 * the view's lifetime.
 */
package com.veldevan.aftermarket.app.poi

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.poi.db.PNDatabase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class PlaceNotificationsFragment : Fragment(),
        IPlaceNotificationFragmentEvents {
    private var viewJob = Job()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_place_notifications, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Show the places when rules exist, otherwise let the user define rules
        viewJob = Job()
        CoroutineScope(Dispatchers.Main + viewJob).launch {
            val rulesCount = getRulesCount().await()
            if (rulesCount > 0)
                openPlaceFragment()
            else
                openRulesDefinitionFragment()
        }
    }

    override fun onDestroyView() {
        // Cancelling stops a pending count and its fragment switch, so no transaction runs after
        // the view is gone.
        viewJob.cancel()
        super.onDestroyView()
    }

    override fun onRulesCreated() {
        openPlaceFragment()
        PlaceNotificationHelper.runPOIService(activity)
    }

    override fun onAllRulesDeleted() {
        openRulesDefinitionFragment()
    }

    private fun replaceFragment(fragment: Fragment) {
        val transaction = fragmentManager!!.beginTransaction()
        transaction.replace(R.id.layout_content, fragment)
        transaction.commitAllowingStateLoss()
    }

    private fun openPlaceFragment() {
        val fragment = PlacesFragment()
        fragment.fragmentEventsListener = this
        replaceFragment(fragment)
    }

    private fun openRulesDefinitionFragment() {
        val fragment = RulesDefinitionFragment()
        fragment.fragmentEventsListener = this
        replaceFragment(fragment)
    }

    private fun getRulesCount(): Deferred<Long> {
        val ctx = this@PlaceNotificationsFragment.context
        return CoroutineScope(viewJob).async {
            val db = PNDatabase.getInstance(ctx)
            val ruleDao = db.ruleDao
            ruleDao.rulesCount
        }
    }
}
