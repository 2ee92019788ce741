/*
 * Shows a summary of the user's driving trial. On view creation it asks the portal client for the
 * trial status, and a swipe on the refresh layout asks again with forceRefresh set. A successful
 * response fills distance, trip count, score, the stage feedback and the title, and passes the
 * parsed trial end date to the smart drive helper. Whether the trips button shows is decided by
 * the flag newInstance writes into the arguments. When analytics are enabled, a timed event is
 * open from onResume to onPause.
 */
package com.veldevan.aftermarket.app.heritage

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.flurry.android.FlurryAgent
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.TripsActivity
import com.veldevan.aftermarket.utils.ConfigurationHelper
import com.veldevan.aftermarket.utils.SmartDriveHelper
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.TrialStatus
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

class HeritageTrialSummaryFragment : Fragment() {

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_trial_summary, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The first load passes false for forceRefresh, while the swipe listener below passes
        // true.
        loadData(false)

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener { loadData(true) }

        requireView().findViewById<TextView>(R.id.email_textView).text = INFO_EMAIL
        requireView().findViewById<TextView>(R.id.email_textView).setOnClickListener {
            sendEmail()
        }

        // Arguments are null only when the fragment is built without newInstance; the trips button
        // then keeps whatever visibility the layout gives it.
        if (arguments != null) {
            val showListButton = requireArguments().getBoolean(KEY_SHOW_TRIPS_BTN, false)
            if (showListButton) {
                requireView().findViewById<Button>(R.id.tripsButton).visibility = View.VISIBLE
                requireView().findViewById<Button>(R.id.tripsButton).setOnClickListener {
                    startActivity(Intent(context, TripsActivity::class.java))
                }
            } else {
                requireView().findViewById<Button>(R.id.tripsButton).visibility = View.GONE
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (ConfigurationHelper.getInstance(activity).isFlurryEnabled) {
            FlurryAgent.onPageView()
            // Passing true makes this a timed event, which is closed in onPause by the same event
            // name, so both strings must stay equal.
            FlurryAgent.logEvent("Trial Summary Screen", true)
        }
    }

    override fun onPause() {
        super.onPause()
        if (ConfigurationHelper.getInstance(activity).isFlurryEnabled) {
            FlurryAgent.endTimedEvent("Trial Summary Screen")
        }
    }

    /**
     * Turns the spinner on, then turns it off as the first step of the callback, so it stops on
     * failure too; on failure the views keep their previous values.
     */
    private fun loadData(forceRefresh: Boolean) {
        // show spinner
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = true
        PortalApiClient.getInstance().getTrialStatus(forceRefresh, ServiceCallback<ServiceResponse<*>> { response ->
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false

            if (response.isSuccessful) {
                // A successful response is taken to carry a TrialStatus; any other result type
                // fails this cast.
                val trialStatus = response.result as TrialStatus
                displayData(trialStatus)

                // The end date is stored only when it is present and parses; on a parse error the
                // trace is printed and nothing is stored.
                trialStatus.trialFlow?.trialEndDate?.let {
                    val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSZZZZZ", Locale.getDefault())
                    try {
                        val date = format.parse(it)
                        // The application context is passed, so the helper holds no reference to
                        // the activity.
                        SmartDriveHelper.setSmartDriveTrialEndDate(activity!!.applicationContext, date)
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                }
            }
        })
    }

    private fun displayData(trialStatus: TrialStatus) {
        requireView().findViewById<TextView>(R.id.distanceValue_textView).text = trialStatus.drivingData?.totalDistance.toString()
        requireView().findViewById<TextView>(R.id.tripsValue_textView).text = trialStatus.drivingData?.tripCount.toString()
        trialStatus.drivingData?.score?.let {
            // The score is floored before display, so 87.9 shows as 87 and -3.2 shows as -4.
            requireView().findViewById<TextView>(R.id.scoreValue_textView).text = Math.floor(it.toDouble()).toInt().toString()
        }


        // description of the first feedback item with a known stage key
        var feedback: String? = null
        // orEmpty turns a missing driving data, feedback or item list into an empty loop, which
        // leaves feedback null.
        for (drivingFeedbackItem in trialStatus.drivingData?.feedback?.itemsList.orEmpty()) {
            // The order of the items decides which one wins, not the order of FEEDBACK_KEYS; the
            // first item whose key is in the list is used.
            if (FEEDBACK_KEYS.contains(drivingFeedbackItem.key)) {
                feedback = drivingFeedbackItem.description
                break
            }
        }
        if (feedback == null) {
            requireView().findViewById<TextView>(R.id.feedback_textView).visibility = View.GONE
            // Clearing the text as well as hiding it keeps feedback from an earlier load from
            // reappearing.
            requireView().findViewById<TextView>(R.id.feedback_textView).text = ""
        } else {
            requireView().findViewById<TextView>(R.id.feedback_textView).text = feedback
            requireView().findViewById<TextView>(R.id.feedback_textView).visibility = View.VISIBLE
        }

        // Without trial flow data the title keeps its current text.
        trialStatus.trialFlow?.let {
            if (it.isFinished) {
                requireView().findViewById<TextView>(R.id.title_textView).text = getString(R.string.trial_ended_title)
            } else {
                requireView().findViewById<TextView>(R.id.title_textView).text = getString(R.string.trial_in_progress_title)
            }
        }
    }

    private fun sendEmail() {
        // ACTION_SENDTO with a bare mailto URI limits the chooser to email apps; the recipient
        // comes from EXTRA_EMAIL.
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.data = Uri.parse("mailto:")
        emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(INFO_EMAIL))
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.advisor_email_subject))

        startActivity(Intent.createChooser(emailIntent, getString(R.string.choose_email_client)))
    }

    companion object {

        private const val KEY_SHOW_TRIPS_BTN = "KEY_SHOW_TRIPS_BTN"

        /**
         * Stores the flag under KEY_SHOW_TRIPS_BTN, which onViewCreated reads to show or hide the
         * trips button.
         */
        fun newInstance(showTripsButton: Boolean): HeritageTrialSummaryFragment {
            val fragment = HeritageTrialSummaryFragment()

            val args = Bundle()
            args.putBoolean(KEY_SHOW_TRIPS_BTN, showTripsButton)
            fragment.arguments = args

            return fragment
        }

        private const val INFO_EMAIL = "support@insurer.example"

        /**
         * Feedback item keys that count as stage feedback in displayData.
         */
        private val FEEDBACK_KEYS = listOf("FirstStage", "SecondStage", "ThirdStage")
    }
}
