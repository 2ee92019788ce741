/*
 * Fetches the insured vehicle's loyalty figures in the background and fills in the points, date
 * and score views. onResume starts a LoadDataTask only when none is pending. The task shows the
 * progress bar and calls the portal API with itself as the callback. The callback moves the result
 * onto the UI thread, clears the task reference, and then either updates the views or hands the
 * error to the host activity. onDestroyView cancels an outstanding task, and onCancelled also
 * clears the reference so a later resume can reload.
 */
package com.veldevan.aftermarket.app

import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.apiclient.PortalApi
import com.veldevan.aftermarket.apiclient.ResponseListener
import com.veldevan.aftermarket.apiclient.ResponseMode
import com.veldevan.aftermarket.apiclient.ServiceResponse
import com.veldevan.aftermarket.models.HeritageLoyalty

class LoyaltyPointsFragment : Fragment() {

    private var mLoadDataTask: LoadDataTask? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_loyalty_points, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The more-info button opens a fixed loyalty web page through ACTION_VIEW.
        requireView().findViewById<Button>(R.id.more_info_button).setOnClickListener {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://loyalty.example")
                )
            )
        }
    }


    override fun onResume() {
        super.onResume()
        // The guard prevents a second request while one is in flight, and because the reference is
        // cleared once a response arrives, each later resume fetches the data again.
        if(mLoadDataTask == null) {
            loadData()
        }
    }

    override fun onDestroyView() {
        mLoadDataTask?.cancel(true)
        super.onDestroyView()
    }

    private fun loadData() {
        mLoadDataTask = LoadDataTask()
        mLoadDataTask!!.execute()
    }


    private inner class LoadDataTask : AsyncTask<Void, Void, Void?>(), ResponseListener {

        override fun onPreExecute() {
            requireView().findViewById<ProgressBar>(R.id.ProgressBar).visibility =
                View.VISIBLE
        }

        override fun doInBackground(vararg params: Void?): Void? {
            val api = PortalApi()
            api.getHeritageLoyalty(
                MyApplication.getInstance().insuredVehicleId,
                ResponseMode.FORCE_REFRESH, this
            )
            return null
        }

        override fun responseReceived(serviceResponse: ServiceResponse) {

            val activity: FragmentActivity? = activity
            if (activity!=null && !activity.isFinishing) {
                // View updates are posted to the UI thread, and the reference is reset first so
                // that a skipped or failed update still lets the next onResume reload.
                activity.runOnUiThread {
                    mLoadDataTask = null
                    if(activity == null || view == null) {
                        return@runOnUiThread
                    }

                    if(serviceResponse.isSuccess) {
                        // A successful response is treated as carrying a HeritageLoyalty, and its
                        // points balance is shown as a whole number via toInt.
                        val loyalty = serviceResponse.result as HeritageLoyalty

                        requireView().findViewById<TextView>(R.id.loyalty_points_count).text =
                            loyalty.pointsBalance.toInt().toString()
                        requireView().findViewById<TextView>(R.id.loyalty_stat_1).text =
                            getString(R.string.loyalty_points_score_as, loyalty.dateValue)
                        requireView().findViewById<TextView>(R.id.loyalty_stat_2).text =
                            loyalty.score.toString()
                    } else {
                        if(activity==null) {
                            return@runOnUiThread
                        }
                        (activity as MainActivity)
                            .handleServiceError(serviceResponse.error)
                    }

                    // The spinner is hidden after both the success path and the error path.
                    requireView().findViewById<ProgressBar>(R.id.ProgressBar).visibility =
                        View.GONE
                }
            }
        }

        override fun onCancelled() {
            mLoadDataTask = null
        }
    }
}
