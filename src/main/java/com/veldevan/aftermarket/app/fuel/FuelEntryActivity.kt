/*
 * Collects one refuelling from the form and posts it to the portal. Saving first fetches the
 * vehicle's fuel configuration and passes its unit and fuel type into addFuelEntry; if that fetch
 * fails, the initial-values screen opens instead and nothing is saved. Scanning chains two
 * results: the camera returns a file name, which goes to ScannedReceiptActivity with the names of
 * the wanted fields, and the map of name to text it returns is written into the amount and date
 * fields.
 */
package com.veldevan.aftermarket.app.fuel

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.view.MenuItem
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.CustomTransitionActionBarActivity
import com.veldevan.aftermarket.app.camera.CameraActivity
import com.veldevan.aftermarket.utils.showServerError
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.fuel.FuelConfig
import com.veldevan.portalapiclient.models.fuel.FuelEntry
import org.joda.time.DateTime

/**
 * A refuelling: odometer, amount, date, full tank or not, a note. It is saved in the unit and fuel
 * type of the vehicle's fuel configuration; without one, the initial values are asked for first.
 * The amount and the date can be read off a photo of the receipt (CameraActivity, then
 * ScannedReceiptActivity).
 */
class FuelEntryActivity : CustomTransitionActionBarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fuel_entry)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The date is prefilled in the device's short date format, and save() parses it back with
        // the same format, so the two must stay in step.
        requireViewById<EditText>(R.id.fuel_entry_date).setText(DateFormat.getDateFormat(this).format(DateTime.now().toDate()))
        requireViewById<Button>(R.id.fuel_entry_scan_button).setOnClickListener {
            CameraActivity.open(this, REQUEST_PHOTO, getString(R.string.fuel_scan_receipt))
        }
        requireViewById<Button>(R.id.fuel_entry_save_button).setOnClickListener { save() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled result or one without data leaves the form as it is.
        if (resultCode != Activity.RESULT_OK || data == null) return
        if (requestCode == REQUEST_PHOTO) {
            startActivityForResult(Intent(this, ScannedReceiptActivity::class.java)
                    .putExtra(ScannedReceiptActivity.KEY_FILE_NAME, data.getStringExtra(CameraActivity.KEY_FILE_NAME))
                    .putExtra(ScannedReceiptActivity.KEY_FIELDS, SCANNED_FIELDS.keys.map { getString(it) }.toTypedArray()), REQUEST_SCAN)
        } else if (requestCode == REQUEST_SCAN) {
            // Field names go out as their localized strings and the returned map is keyed the same
            // way, so the lookup below calls getString again.
            val values = data.getSerializableExtra(ScannedReceiptActivity.KEY_FIELDS) as Map<*, *>
            // A name missing from the map leaves that field with empty text.
            SCANNED_FIELDS.forEach { (name, field) -> requireViewById<EditText>(field).setText(values[getString(name)] as String?) }
        }
    }

    private fun save() {
        // A blank or non-numeric odometer is sent as 0 instead of stopping the save.
        val odometer = requireViewById<EditText>(R.id.fuel_entry_odometer).text.toString().toIntOrNull() ?: 0
        val amountField = requireViewById<EditText>(R.id.fuel_entry_amount)
        // A decimal comma is accepted, so "42,7" becomes 42.7; text that still does not parse
        // marks the field and stops the save.
        val amount = amountField.text.toString().replace(',', '.').toFloatOrNull()
        if (amount == null) {
            amountField.error = getString(R.string.fuel_amount)
            amountField.requestFocus()
            return
        }
        val note = requireViewById<EditText>(R.id.fuel_entry_note).text.toString()
        val fullTank = requireViewById<CheckBox>(R.id.fuel_entry_full_tank).isChecked
        val dateField = requireViewById<EditText>(R.id.fuel_entry_date)
        // runCatching turns a parse exception into null, so a date the locale format cannot read
        // is reported on the field instead of throwing.
        val date = runCatching { DateTime(DateFormat.getDateFormat(this).parse(dateField.text.toString())) }
                .getOrNull()
        if (date == null) {
            dateField.error = getString(R.string.fuel_date)
            dateField.requestFocus()
            return
        }

        // The configuration is fetched on every save because the entry takes its unit and fuel
        // type from it.
        PortalApiClient.getInstance().getFuelConfiguration(ServiceCallback<ServiceResponse<FuelConfig>> { configResponse ->
            val config = configResponse.result
            if (!configResponse.isSuccessful || config == null) {
                // The entry is dropped here; pressing save again once a configuration exists
                // retries it.
                startActivityWithAnimation(Intent(this, FuelInitialValuesActivity::class.java))
                return@ServiceCallback
            }
            PortalApiClient.getInstance().addFuelEntry(config.unit, odometer, amount, config.fuelTypeId, "", note,
                    fullTank, date, ServiceCallback<ServiceResponse<FuelEntry>> { response ->
                if (response.isSuccessful) {
                    // Closes only on success; on failure the server error is shown and the form
                    // keeps its values for another try.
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

    companion object {
        /**
         * Request codes that tell the camera result apart from the scan result in
         * onActivityResult.
         */
        private const val REQUEST_PHOTO = 1
        private const val REQUEST_SCAN = 2
        /** What the receipt is scanned for (by name), and the field each value goes into. */
        private val SCANNED_FIELDS = mapOf(R.string.fuel_amount to R.id.fuel_entry_amount, R.string.fuel_date to R.id.fuel_entry_date)
    }
}
