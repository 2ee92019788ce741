/*
 * Confirms a service booking. The job, the chosen date and the notes arrive as intent extras and
 * are shown read-only, and Book sends them to the portal API. The progress overlay covers the
 * request. On success the screen sets RESULT_OK for its caller and closes with the base class
 * animation; on failure it shows the server error and stays open.
 */
package com.veldevan.aftermarket.app.after_market

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.CustomTransitionActionBarActivity
import com.veldevan.aftermarket.utils.DateHelper
import com.veldevan.aftermarket.utils.showServerError
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.models.ServiceJob
import com.veldevan.portalapiclient.models.Vehicle
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

class ServiceBookingActivity : CustomTransitionActionBarActivity() {
    companion object {
        const val KEY_SERVICE_JOB = "SERVICE_JOB"
        const val KEY_DATE = "DATE"
        const val KEY_NOTES = "NOTES"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_service_booking)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The job extra is required: the non-null declared type makes a missing extra throw here,
        // before any view is filled.
        val serviceJob: ServiceJob = intent.getParcelableExtra(KEY_SERVICE_JOB)
        // A missing date, or an extra of another type, becomes null and leaves the date view
        // empty; otherwise it is shown as a two-digit day, an abbreviated month name in the
        // default locale and the year.
        val dateTime: DateTime? = intent.getSerializableExtra(KEY_DATE) as? DateTime
        val notes: String? = intent.getStringExtra(KEY_NOTES)

        //vehicle
        val vehicle = serviceJob.vehicle
        findViewById<TextView>(R.id.vehicle).text = getNameString(vehicle)

        //workshop
        val workshop = serviceJob.workshop
        findViewById<TextView>(R.id.workshop).text = workshop.name

        //type
        findViewById<TextView>(R.id.type).text = serviceJob.typeText

        //date
        findViewById<TextView>(R.id.date).text =
            dateTime?.toString(DateTimeFormat.forPattern("dd MMM yyyy"))

        //notes
        findViewById<TextView>(R.id.notes).text = notes

        //book button
        findViewById<Button>(R.id.bookButton).setOnClickListener {
            findViewById<FrameLayout>(R.id.progress).visibility = View.VISIBLE
            // The booking uses the workshop already stored on the job, and the date goes out as a
            // UTC string built by DateHelper.
            PortalApiClient.getInstance()
                .bookServiceJob(
                    serviceJob.id, serviceJob.workshop.id,
                    if (findViewById<TextView>(R.id.date) != null) DateHelper.dateTimeToUtcString(
                        dateTime
                    ) else
                        null,
                    notes, {
                        findViewById<FrameLayout>(R.id.progress).visibility = View.GONE
                        // Only a successful response sets RESULT_OK, so the caller can tell a
                        // completed booking from backing out.
                        if (it.isSuccessful) {
                            setResult(Activity.RESULT_OK)
                            closeActivityWithAnimation()
                        } else {
                            showServerError(it)
                        }
                    })
        }
    }

    override fun onBackPressed() {
        closeActivityWithAnimation()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            closeActivityWithAnimation()
            return true
        }
        return false
    }

    /**
     * Tries the friendly name first, then make and model joined by a space, then the VIN, and
     * returns whichever the empty checks leave.
     */
    private fun getNameString(vehicle: Vehicle): String? {
        var name = vehicle.friendlyName
        if (name.isNullOrEmpty()) {
            name = vehicle.make + " " + vehicle.model
        }
        if (name.isNullOrEmpty()) {
            name = vehicle.vin
        }
        return name
    }
}
