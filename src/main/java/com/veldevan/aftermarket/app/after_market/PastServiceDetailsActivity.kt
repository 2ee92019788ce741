/*
 * Shows a finished service job passed in through the intent and lets the user correct its actuals
 * and rating. onCreate reads the job from an extra, and initViews fills each field once and wires
 * two buttons. One button opens the attachment screen for this job. The other posts the edited
 * odometer and cost, then the rating, and keeps a progress overlay up until that chain ends. Back
 * and the up arrow both leave through the base class's closing animation.
 */
package com.veldevan.aftermarket.app.after_market

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RatingBar
import android.widget.TextView
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.AttachmentActivity
import com.veldevan.aftermarket.app.CustomTransitionActionBarActivity
import com.veldevan.aftermarket.utils.DateHelper
import com.veldevan.aftermarket.utils.showServerError
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.models.ServiceJob
import org.joda.time.DateTime
import java.text.SimpleDateFormat

class PastServiceDetailsActivity : CustomTransitionActionBarActivity() {
    companion object {
        /**
         * Intent extra key under which the caller puts the parcelable ServiceJob to display.
         */
        const val KEY_SERVICE_JOB = "SERVICE_JOB"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_past_service_details)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // A missing extra yields null, which initViews treats as nothing to show.
        initViews(intent.getParcelableExtra(KEY_SERVICE_JOB))
    }

    private fun initViews(serviceJob: ServiceJob?) {
        // Without a job the screen keeps its layout defaults and neither button gets a listener,
        // so tapping them does nothing.
        serviceJob ?: return

        //workshop
        val workshop = serviceJob.workshop
        // Workshop, vehicle, currency and rating are optional; when one is absent its views keep
        // whatever the layout sets.
        if (workshop != null) {
            findViewById<TextView>(R.id.workshopName).text = workshop.name
            findViewById<TextView>(R.id.address).text = workshop.address
        }

        //date
        findViewById<TextView>(R.id.date).text =
            SimpleDateFormat("dd.MM.yyyy").format(serviceJob.dateCreated)

        //type
        findViewById<TextView>(R.id.type).text = serviceJob.type.name

        //vehicle
        val vehicle = serviceJob.vehicle
        if (vehicle != null) {
            // The label falls back from friendly name to make and model joined by a space, then to
            // VIN; each step checks the text already in the view.
            findViewById<TextView>(R.id.vehicle).text = vehicle.friendlyName
            if (findViewById<TextView>(R.id.vehicle).text.isNullOrEmpty()) {
                findViewById<TextView>(R.id.vehicle).text = vehicle.make + " " + vehicle.model
            }
            if (findViewById<TextView>(R.id.vehicle).text.isNullOrEmpty()) {
                findViewById<TextView>(R.id.vehicle).text = vehicle.vin
            }
        }

        //tasks
        val taskNames = StringBuilder()
        // Each name is followed by a newline and the trailing one is cut, so items Oil and Filter
        // give two lines with no blank line after; an empty list leaves lastIndexOf at -1 and the
        // text empty.
        serviceJob.items.forEach {
            taskNames.append(it.name + "\n")
        }
        val lastNewLinePos = taskNames.lastIndexOf('\n')
        if (lastNewLinePos >= 0) {
            taskNames.delete(lastNewLinePos, taskNames.length)
        }
        findViewById<TextView>(R.id.tasks).text = taskNames.toString()

        //odometer
        findViewById<TextView>(R.id.odometer).text = serviceJob.actualOdometer

        //cost
        findViewById<EditText>(R.id.cost).setText("${serviceJob.price}")

        //currency
        val currency = serviceJob.currency
        if (currency != null) {
            findViewById<TextView>(R.id.currency).text = currency
        }

        //rating
        val rating = serviceJob.rating
        if (rating != null) {
            findViewById<RatingBar>(R.id.rating).rating = rating.rating
        }

        //attach button
        findViewById<Button>(R.id.attachmentButton).setOnClickListener {
            // Passes the job id and whether an attachment already exists, under literal key
            // strings.
            val intent = Intent(this, AttachmentActivity::class.java).apply {
                putExtra("id", serviceJob.id)
                putExtra(
                    "attachment_exists",
                    serviceJob.isAttachmentExists
                )
            }
            startActivityWithAnimation(intent)
        }

        //save button
        findViewById<Button>(R.id.saveButton).setOnClickListener {
            // The overlay is hidden only in the callback of whichever call ends the chain, so it
            // stays up across both requests.
            findViewById<FrameLayout>(R.id.progress).visibility = View.VISIBLE
            val client = PortalApiClient.getInstance()
            // Actuals are saved first and the rating only after they succeed, so the screen closes
            // only when both calls succeed. A comma in the cost is read as the decimal point;
            // odometer or cost text that still does not parse is sent as null.
            client.updateServiceJobActuals(
                serviceJob.id,
                DateHelper.dateTimeToUtcString(DateTime(serviceJob.actualDate)),
                findViewById<TextView>(R.id.odometer).text.toString().toIntOrNull(),
                findViewById<EditText>(R.id.cost).text.toString().replace(',', '.').toFloatOrNull(),
                { actualsResponse ->
                    if (actualsResponse.isSuccessful) {
                        // The rating is read when the actuals call succeeds, not when Save was
                        // tapped, so a change made while the first request runs is the one sent.
                        val rating = findViewById<RatingBar>(R.id.rating)
                        client
                            .updateServiceJobRating(
                                serviceJob.id, rating.rating,
                                { ratingResponse ->
                                    findViewById<FrameLayout>(R.id.progress).visibility = View.GONE
                                    if (ratingResponse.isSuccessful) {
                                        // Both calls succeeded; the screen closes without calling
                                        // setResult.
                                        closeActivityWithAnimation()
                                    } else {
                                        showServerError(ratingResponse)
                                    }
                                })
                    } else {
                        findViewById<FrameLayout>(R.id.progress).visibility = View.GONE
                        showServerError(actualsResponse)
                    }
                })
        }
    }

    override fun onBackPressed() {
        closeActivityWithAnimation()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow behaves like back; other items return false and are left to other handlers.
        if (item.itemId == android.R.id.home) {
            closeActivityWithAnimation()
            return true
        }
        return false
    }


}
