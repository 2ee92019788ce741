/*
 * Shows the registration details carried in the portal's trial status and stores the trial end
 * date. onViewCreated starts loadData, which shows the spinner and requests the trial status. Its
 * callback hides the spinner, fills the text fields through displayData and, when a trial end date
 * is present, parses it and saves it with SmartDriveHelper. onResume and onPause open and close a
 * timed analytics event for this screen while Flurry is enabled in the configuration.
 */
package com.veldevan.aftermarket.app.heritage

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.flurry.android.FlurryAgent
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.utils.ConfigurationHelper
import com.veldevan.aftermarket.utils.SmartDriveHelper
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.TrialStatus
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

class HeritageRegistrationDetailsFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_registration_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadData()
    }

    override fun onResume() {
        super.onResume()

        val configurationHelper = ConfigurationHelper.getInstance(activity)
        // Passing true makes this a timed event, which onPause ends under the same name.
        if (configurationHelper.isFlurryEnabled) {
            FlurryAgent.onPageView()
            FlurryAgent.logEvent("Registration Details Screen", true)
        }
    }

    override fun onPause() {
        super.onPause()

        val configurationHelper = ConfigurationHelper.getInstance(activity)
        if (configurationHelper.isFlurryEnabled) {
            FlurryAgent.endTimedEvent("Registration Details Screen")
        }
    }

    private fun loadData() {
        showProgress(true)

        // The spinner stays visible until onResult runs; on a failed response it is only hidden,
        // and the fields keep the text the layout gives them.
        PortalApiClient.getInstance().getTrialStatus(false, object : ServiceCallback<ServiceResponse<Any>> {
            override fun onResult(serviceResponse: ServiceResponse<Any>) {

                showProgress(false)

                if (serviceResponse.isSuccessful) {
                    // A successful response is expected to hold a TrialStatus, and the cast throws
                    // if it holds any other type.
                    val trialStatus = serviceResponse.result as TrialStatus

                    displayData(trialStatus)

                    if(trialStatus.trialFlow?.trialEndDate != null) {
                        // The formatter uses the device's default locale, and parse throws
                        // ParseException for any string that does not match this pattern.
                        val dateFormatter =
                            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSZZZZZ", Locale.getDefault())
                        try {
                            val date = dateFormatter.parse(trialStatus.trialFlow!!.trialEndDate)

                            SmartDriveHelper.setSmartDriveTrialEndDate(activity!!.applicationContext, date)
                        } catch (e: ParseException) {
                            // A parse failure is only logged, so the end date is not stored, but
                            // the registration fields were already filled by displayData above.
                            e.printStackTrace()
                        }
                    }

                }
            }
        })
    }

    /**
     * Each field is written only when the registration and that value are both non-null, so a
     * missing value leaves the text the layout defines.
     */
    private fun displayData(data: TrialStatus) {
        data.registration?.let {
            it.firstName?.let {
                requireView().findViewById<TextView>(R.id.firstName_textView).text = it
            }

            it.surname?.let {
                requireView().findViewById<TextView>(R.id.surname_textView).text = it
            }

            it.idNumber?.let {
                requireView().findViewById<TextView>(R.id.idNumber_textView).text = it
            }

            it.email?.let {
                requireView().findViewById<TextView>(R.id.email_textView).text = it
            }

            it.phone?.let {
                requireView().findViewById<TextView>(R.id.phone_textView).text = it
            }

            it.county?.let {
                requireView().findViewById<TextView>(R.id.county_textView).text = it
            }

            it.broker?.let {
                requireView().findViewById<TextView>(R.id.broker_textView).text = it
            }
        }

    }

    /**
     * Visibility is set at once, and then an alpha fade runs over the platform's short animation
     * time; the end listener applies the same visibility again once the fade finishes.
     */
    private fun showProgress(show: Boolean) {
        // Fade the progress spinner in or out.
        val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = if (show) View.VISIBLE else View.GONE
        requireView().findViewById<ProgressBar>(R.id.progressBar).animate().setDuration(shortAnimTime.toLong()).alpha(
            (if (show) 1 else 0).toFloat()
        ).setListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = if (show) View.VISIBLE else View.GONE
            }
        })
    }
}
