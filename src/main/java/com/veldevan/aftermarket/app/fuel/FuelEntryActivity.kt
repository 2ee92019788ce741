package com.veldevan.aftermarket.app.fuel

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.CustomTransitionActionBarActivity
import com.veldevan.aftermarket.utils.showServerError
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.fuel.FuelConfig
import com.veldevan.portalapiclient.models.fuel.FuelEntry
import org.joda.time.DateTime

/**
 * A refuelling: odometer, amount, full tank or not, a note. It is saved in the unit and fuel type
 * of the vehicle's fuel configuration; without one, the initial values are asked for first.
 */
class FuelEntryActivity : CustomTransitionActionBarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fuel_entry)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        requireViewById<Button>(R.id.fuel_entry_save_button).setOnClickListener { save() }
    }

    private fun save() {
        val odometer = requireViewById<EditText>(R.id.fuel_entry_odometer).text.toString().toIntOrNull() ?: 0
        val amount = requireViewById<EditText>(R.id.fuel_entry_amount).text.toString().toFloatOrNull() ?: 0f
        val note = requireViewById<EditText>(R.id.fuel_entry_note).text.toString()
        val fullTank = requireViewById<CheckBox>(R.id.fuel_entry_full_tank).isChecked

        PortalApiClient.getInstance().getFuelConfiguration(ServiceCallback<ServiceResponse<FuelConfig>> { configResponse ->
            val config = configResponse.result
            if (!configResponse.isSuccessful || config == null) {
                startActivityWithAnimation(Intent(this, FuelInitialValuesActivity::class.java))
                return@ServiceCallback
            }
            PortalApiClient.getInstance().addFuelEntry(config.unit, odometer, amount, config.fuelTypeId, "", note,
                    fullTank, DateTime.now(), ServiceCallback<ServiceResponse<FuelEntry>> { response ->
                if (response.isSuccessful) {
                    closeActivityWithAnimation()
                } else {
                    showServerError(response)
                }
            })
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            closeActivityWithAnimation()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
