/*
 * Creates the vehicle's fuel configuration from a tank capacity and a fuel type, and closes once
 * the portal accepts it. FuelEntryActivity opens this screen when it gets no configuration, and an
 * entry can only be saved once one exists.
 */
package com.veldevan.aftermarket.app.fuel

import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.CustomTransitionActionBarActivity
import com.veldevan.aftermarket.utils.showServerError
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.fuel.FuelConfig

/**
 * The vehicle's fuel configuration: tank capacity and fuel type (1 petrol, 2 diesel).
 */
class FuelInitialValuesActivity : CustomTransitionActionBarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fuel_initial_values)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        requireViewById<Button>(R.id.fuel_initial_save_button).setOnClickListener {
            // A decimal comma is turned into a dot, so "55,5" gives 55.5; blank or unreadable text
            // is sent as 0.
            val capacity = requireViewById<EditText>(R.id.fuel_initial_capacity).text.toString().replace(',', '.').toFloatOrNull() ?: 0f
            // Only the diesel button gives 2; petrol or no selection at all gives 1.
            val fuelTypeId = if (requireViewById<RadioGroup>(R.id.fuel_initial_type).checkedRadioButtonId == R.id.fuel_initial_diesel) 2 else 1
            PortalApiClient.getInstance().createFuelConfiguration(capacity, fuelTypeId,
                    ServiceCallback<ServiceResponse<FuelConfig>> { response ->
                if (response.isSuccessful) {
                    closeActivityWithAnimation()
                } else {
                    // On failure the screen stays open with its values, so save can be pressed
                    // again.
                    showServerError(response)
                }
            })
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            closeActivityWithAnimation()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
