/*
 * Lets the user pick other insured vehicles for a rule and returns the picked ids to the caller as
 * an activity result. The caller builds the launch intent with getActivityIntent. onCreate loads
 * the stored vehicles, minus the launching one, into AssignToVehicleListAdapter, and the OK action
 * collects the rows that are switched on. The rule id is only passed through from the launch
 * intent to the result, so the caller can match the selection to its rule.
 */
package com.veldevan.aftermarket.app.poi.ruleDetails

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.AbsBaseActivity
import com.veldevan.aftermarket.app.poi.accordion.models.SelectableChildItem
import com.veldevan.aftermarket.dal.InsuredVehicleTable
import com.veldevan.portalapiclient.models.InsuredVehicle

class AssignToVehicleActivity : AbsBaseActivity() {

    private var ruleId: Int = 0
    private var vehicleId: Int = 0
    private lateinit var adapter: AssignToVehicleListAdapter

    companion object {

        fun getActivityIntent(ctx: Context, vehicleId: Int, ruleId: Int): Intent {
            val intent = Intent(ctx, AssignToVehicleActivity::class.java)
            intent.putExtra(VEHICLE_ID_EXTRA, vehicleId)
            intent.putExtra(RULE_ID_EXTRA, ruleId)
            return intent
        }

        /**
         * Result extra holding an IntArray of policyVehicleUnitId values for the chosen vehicles.
         */
        const val SELECTED_VEHICLES_ID_LIST_EXTRA = "SELECTED_VEHICLES_ID_LIST_EXTRA"
        const val VEHICLE_ID_EXTRA = "VEHICLE_ID_EXTRA"
        const val RULE_ID_EXTRA = "RULE_ID_EXTRA"
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_assign_to_vehicle)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // A missing extra gives -1, in which case getVehiclesList drops only a vehicle whose id is
        // -1.
        vehicleId = intent.getIntExtra(VEHICLE_ID_EXTRA, -1)
        ruleId = intent.getIntExtra(RULE_ID_EXTRA, -1)

        findViewById<RecyclerView>(R.id.recyclerView)?.let {
            it.layoutManager = LinearLayoutManager(this)
        }
        // Each vehicle's policyVehicleUnitId becomes the row tag, which getSelectedItemsIds later
        // returns.
        val data: List<SelectableChildItem> = getVehiclesList().map {
            SelectableChildItem(it.fullFriendlyName, 0, it.policyVehicleUnitId)
        }
        adapter = AssignToVehicleListAdapter(data)
        findViewById<RecyclerView>(R.id.recyclerView)?.adapter = adapter

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_assign_to_vehicle_activity, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Leaving through Up sets no result here.
                onBackPressed()
                true
            }
            R.id.action_ok -> {
                saveAndFinish()
                true
            }
            else -> {
                false
            }
        }
    }

    private fun saveAndFinish() {
        val resultIntent = Intent()
        // Example: if the rows tagged 12 and 40 are switched on, the result carries [12, 40] along
        // with the rule id.
        resultIntent.putExtra(SELECTED_VEHICLES_ID_LIST_EXTRA, adapter.getSelectedItemsIds())
        resultIntent.putExtra(RULE_ID_EXTRA, ruleId)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }


    /**
     * Reads every stored vehicle and releases the table before filtering. It drops the vehicle the
     * screen was opened for, so that vehicle never appears as a choice.
     */
    private fun getVehiclesList(): List<InsuredVehicle> {
        val insuredVehicleTable = InsuredVehicleTable(this)
        val all = insuredVehicleTable.all
        insuredVehicleTable.dispose()
        return all.filter {
            it.policyVehicleUnitId != vehicleId
        }
    }

}
