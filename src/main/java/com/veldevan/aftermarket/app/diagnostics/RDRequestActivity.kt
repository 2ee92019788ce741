/*
 * Lets the user describe a problem and send a remote diagnostics request for the selected vehicle
 * to the workshop passed in the launch intent. Sending goes through a confirmation dialog and
 * shows a progress bar while the request runs. On success it records the request id, workshop and
 * vehicle in RDManager and finishes with RESULT_OK. On failure it shows the error and stays open.
 * Home and back set RESULT_CANCELED, and tapping the background or starting a send hides the soft
 * keyboard.
 */
package com.veldevan.aftermarket.app.diagnostics

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.CustomTransitionActionBarActivity
import com.veldevan.diagnostics.RDRestClient
import com.veldevan.diagnostics.models.RDWorkshop
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.InsuredVehicle

class RDRequestActivity : CustomTransitionActionBarActivity() {

    /**
     * Read once in onCreate from WORKSHOP_EXTRA; it stays null if the caller passed no such extra.
     */
    private var workshop: RDWorkshop? = null

    companion object {

        const val REQUEST_CODE = 231

        /**
         * Intent key under which callers pass the RDWorkshop as a Parcelable.
         */
        const val WORKSHOP_EXTRA = "com.veldevan.WORKSHOP_EXTRA"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_rd_request)
        window.setBackgroundDrawableResource(R.drawable.background_selector)

        // supportActionBar!! throws if the activity's theme provides no action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        workshop = intent?.getParcelableExtra(WORKSHOP_EXTRA)
        title = getString(R.string.rd_request_title)
        val infoTextView = findViewById<TextView>(R.id.info_textView)
        infoTextView.text = getString(R.string.rd_request_info)
        // Only the dialog's positive button calls sendRequest; the cancel button just dismisses
        // the dialog.
        findViewById<FloatingActionButton>(R.id.send_button).setOnClickListener {
            val dialog = AlertDialog.Builder(this)
                    .setMessage(R.string.rd_keep_stationary_info)
                    .setTitle(R.string.rd_request_alert_title)
                    .setNegativeButton(R.string.button_cancel) { _, _ -> }
                    .setPositiveButton(R.string.button_yes) { _, _ -> sendRequest() }
                    .create()
            dialog.show()
        }
        val mainLayout = findViewById<RelativeLayout>(R.id.main_layout)
        // Tapping empty layout space hides the keyboard of whichever view holds focus; with no
        // focused view there is nothing to hide.
        mainLayout.setOnClickListener {
            val view = this.currentFocus
            if (view != null) {
                val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                setResult(Activity.RESULT_CANCELED)
                closeActivityWithAnimation()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        setResult(Activity.RESULT_CANCELED)
        closeActivityWithAnimation()
    }

    fun sendRequest() {
        showProgress(true)
        // The vehicle is read at send time from the portal client and captured by the callback, so
        // the same vehicle is stored on success.
        val vehicle: InsuredVehicle = PortalApiClient.getInstance().selectedVehicle
        // The description text is read when the request is sent, and the callback receives the new
        // request id as its result string.
        RDRestClient.getInstance().sendRDRequest(workshop?.id, vehicle.unitSerialNumber,
                findViewById<EditText>(R.id.description_editText).text.toString(),
                object : ServiceCallback<ServiceResponse<String>> {

                    override fun onResult(response: ServiceResponse<String>) {
                        if (response.isSuccessful) {
                            // Storing the id is what makes RDMainFragment show progress instead of
                            // workshops on its next loadFragment.
                            RDManager.setRDRequestId(response.result)
                            RDManager.setRDWorkshop(workshop!!)
                            RDManager.setInsuredVehicle(vehicle)
                            setResult(Activity.RESULT_OK)
                            closeActivityWithAnimation()
                        } else {
                            Toast.makeText(this@RDRequestActivity, response.errorMessage, Toast.LENGTH_SHORT).show()
                        }
                        // Runs for both outcomes, so the progress bar is hidden whether or not the
                        // request succeeded.
                        showProgress(false)
                    }
                })

    }

    private fun showProgress(show: Boolean) {
        // Visibility is set immediately and again when the alpha animation ends, with alpha driven
        // to 1 when showing and 0 when hiding, over the system short animation duration.
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime).toLong()
        findViewById<ProgressBar>(R.id.progressBar).visibility = if (show) View.VISIBLE else View.GONE
        findViewById<ProgressBar>(R.id.progressBar).animate().setDuration(shortAnimTime)
                .alpha((if (show) 1 else 0).toFloat())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        findViewById<ProgressBar>(R.id.progressBar).visibility = if (show) View.VISIBLE else View.GONE
                    }
                })
        // Only showing the progress hides the keyboard; hiding the progress leaves the keyboard as
        // it is.
        if (show) {
            hideKeyboard()
        }
    }

    private fun hideKeyboard() {
        val view = this.currentFocus
        if (view != null) {
            val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
