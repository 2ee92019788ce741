/*
 * Hosts rule definition for one vehicle. A caller builds the launching intent with
 * getActivityIntent, and onCreate reads the vehicle id back and places a RulesDefinitionFragment
 * in the content layout, with this activity as its event listener. When the fragment reports that
 * rules were created, the activity returns RESULT_OK to its caller and closes; deletion events are
 * ignored here.
 */
package com.veldevan.aftermarket.app.poi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.AbsBaseActivity

class NewPoiActivity : AbsBaseActivity(),
        IPlaceNotificationFragmentEvents {
    companion object {
        const val VEHICLE_ID_EXTRA = "VEHICLE_ID_EXTRA"

        fun getActivityIntent(ctx: Context, vehicleId: Int): Intent {
            val intent = Intent(ctx, NewPoiActivity::class.java)
            intent.putExtra(VEHICLE_ID_EXTRA, vehicleId)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_new_poi)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The fallback -1 is passed on as the preselected id when the intent carries no vehicle
        // id, for example when it was not built with getActivityIntent.
        val vehicleId = intent.getIntExtra(VEHICLE_ID_EXTRA, -1)

        val fragmentTransaction = supportFragmentManager.beginTransaction()
        val rulesFragment = RulesDefinitionFragment()
        rulesFragment.fragmentEventsListener = this
        rulesFragment.preselectedVehicleId = vehicleId
        fragmentTransaction.replace(R.id.layout_content, rulesFragment)
        fragmentTransaction.commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The action bar's up arrow behaves like the back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }

            else -> false
        }
    }

    override fun onRulesCreated() {
        setResult(Activity.RESULT_OK, Intent())
        finish()
    }

    override fun onAllRulesDeleted() {
        // n.b.: not needed in the activity. It is needed in the fragment.
    }
}
