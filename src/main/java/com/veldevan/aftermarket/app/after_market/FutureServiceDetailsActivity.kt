/*
 * Shows one upcoming service job passed in through the launching intent and lets the user cancel,
 * reschedule or complete it. onCreate reads the job from the KEY_SERVICE_JOB extra, and initViews
 * fills the workshop, date, type, vehicle and task views from it and wires the three buttons.
 * Cancel and complete call PortalApiClient with the job id and show a progress overlay while
 * waiting. On success they close the screen; otherwise they show the server error. Reschedule
 * opens ServiceDetailsActivity with the job and workshop ids, and back and the action bar home
 * button both close through closeActivityWithAnimation.
 */
package com.veldevan.aftermarket.app.after_market

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.CustomTransitionActionBarActivity
import com.veldevan.aftermarket.utils.ConfigurationHelper
import com.veldevan.aftermarket.utils.showServerError
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.ServiceJob
import java.text.SimpleDateFormat

class FutureServiceDetailsActivity : CustomTransitionActionBarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_future_service_details)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // initViews takes a non-null job, so the screen relies on the caller putting a ServiceJob
        // under this key.
        val serviceJob = intent.getParcelableExtra<ServiceJob>(KEY_SERVICE_JOB)
        initViews(serviceJob)
    }

    private fun initViews(serviceJob: ServiceJob) {
        // Workshop details
        serviceJob.workshop?.let {
            // Workshop views are filled only when the job has a workshop; otherwise they keep
            // their layout defaults.
            findViewById<TextView>(R.id.workshopName).text = it.name
            findViewById<TextView>(R.id.address).text = it.address
            findViewById<TextView>(R.id.phone).text = it.phone
        }

        // Other details
        findViewById<TextView>(R.id.date).text = SimpleDateFormat("dd.MM.yyyy").format(serviceJob.dateCreated)
        findViewById<TextView>(R.id.type).text = serviceJob.type.name

        // Vehicle details
        serviceJob.vehicle?.let {
            // The vehicle label falls back in order from the friendly name to make and model, then
            // to the VIN; each step runs only when the text so far is null or empty.
            findViewById<TextView>(R.id.vehicle).text = it.friendlyName
            if (findViewById<TextView>(R.id.vehicle).text.isNullOrEmpty()) {
                findViewById<TextView>(R.id.vehicle).text = "${it.make} ${it.model}"
            }
            if (findViewById<TextView>(R.id.vehicle).text.isNullOrEmpty()) {
                findViewById<TextView>(R.id.vehicle).text = it.vin
            }
        }

        // Tasks
        val tasksBuilder = StringBuilder()
        // Each task name gets a trailing newline, and the last one is trimmed below. For example,
        // names Oil and Filter build "Oil\nFilter\n", lastIndexOf finds index 10, and deleting
        // from there leaves "Oil\nFilter". No items gives index -1, so nothing is deleted and the
        // text is empty.
        serviceJob.items.forEach {
            tasksBuilder.append(it.name + "\n")
        }
        val lastChar = tasksBuilder.lastIndexOf('\n')
        if (lastChar >= 0) {
            tasksBuilder.delete(lastChar, tasksBuilder.length)
        }
        findViewById<TextView>(R.id.tasks).text = tasksBuilder.toString()

        // Cancel button
        findViewById<Button>(R.id.cancelButton).setOnClickListener {
            AlertDialog.Builder(this)
                    .setMessage(R.string.popup_cancel_booking)
                    .setPositiveButton(R.string.button_yes, { _, _ ->
                        findViewById<FrameLayout>(R.id.progress).visibility = View.VISIBLE
                        // The progress overlay is hidden for every response; on failure the screen
                        // stays open, so the user can try again.
                        PortalApiClient.getInstance().cancelServiceJobBooking(serviceJob.id, object : ServiceCallback<ServiceResponse<Void>> {
                            override fun onResult(response: ServiceResponse<Void>) {
                                findViewById<FrameLayout>(R.id.progress).visibility = View.GONE
                                if (response.isSuccessful) {
                                    closeActivityWithAnimation()
                                } else {
                                    showServerError(response)
                                }
                            }
                        })
                    })
                    .setNegativeButton(R.string.button_no, { _, _ -> })
                    .create()
                    .show()
        }

        // Reschedule button
        findViewById<Button>(R.id.rescheduleButton).setOnClickListener {
            // workshop is force-unwrapped here, so rescheduling requires the job to have a
            // workshop; both ids go under the SERVICE_JOB_ID and WORKSHOP_ID keys.
            val intent = Intent(this, ServiceDetailsActivity::class.java).putExtra("SERVICE_JOB_ID", serviceJob.id).putExtra("WORKSHOP_ID", serviceJob.workshop!!.id)
            startActivity(intent)
            slideInTransition()
        }

        // Complete button
        findViewById<Button>(R.id.completeButton).setOnClickListener {
            findViewById<FrameLayout>(R.id.progress).visibility = View.VISIBLE
            PortalApiClient.getInstance().finishServiceJob(serviceJob.id, object : ServiceCallback<ServiceResponse<Void>> {
                override fun onResult(response: ServiceResponse<Void>) {
                    // On success the overlay is left visible because the screen closes; it is
                    // hidden only on failure, before the error is shown.
                    if (response.isSuccessful) {
                        closeActivityWithAnimation()
                    } else {
                        findViewById<FrameLayout>(R.id.progress).visibility = View.GONE
                        showServerError(response)
                    }
                }
            })
        }
        // The configuration only decides whether the complete button shows; its click listener is
        // set either way.
        findViewById<Button>(R.id.completeButton).visibility = if (ConfigurationHelper.getInstance(this).upcomingServicesHideCompleteButton()) View.GONE else View.VISIBLE
    }

    /**
     * Back uses the same animated exit as the home button instead of the default finish.
     */
    override fun onBackPressed() {
        closeActivityWithAnimation()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                closeActivityWithAnimation()
                true
            }
            else -> false
        }
    }

    companion object {

        /**
         * Intent extra key under which callers pass the ServiceJob to show.
         */
        const val KEY_SERVICE_JOB = "SERVICE_JOB"
    }

}
