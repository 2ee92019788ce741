/*
 * Fetches the upcoming service for a leasing item and shows it as a one-entry list. loadData asks
 * PortalApiClient for the upcoming service. The callback hides the progress overlay and stops both
 * refresh indicators, then either hands the result to ServicesAdapter or shows a server error. The
 * callback leaves early if the fragment's view is gone by the time the response arrives.
 */
package com.veldevan.aftermarket.app.restrata

import android.view.View
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.utils.showServerError
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.restrata.RestrataLeasingService

class RestrataLeasingUpcomingFragment : RestrataLeasingFragment() {

    override fun loadData() {
        PortalApiClient.getInstance().getRestrataUpcomingService(object : ServiceCallback<ServiceResponse<RestrataLeasingService>?> {

            override fun onResult(response: ServiceResponse<RestrataLeasingService>?) {
                // The response can arrive after the view is destroyed, and requireView would throw
                // then, so the callback stops here.
                if (view == null) return

                requireView().findViewById<FrameLayout>(R.id.progress)?.visibility = View.GONE

                // always hide the refresh layouts
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
                requireView().findViewById<SwipeRefreshLayout>(R.id.emptyRefreshLayout)?.isRefreshing = false

                if (response!!.isSuccessful) {
                    val restrataLeasingService = response.result
                    // A successful response with no result or no nextServiceDate changes neither
                    // the list nor the empty layout.
                    if (restrataLeasingService != null && restrataLeasingService.nextServiceDate != null) {
                        val services = listOf(restrataLeasingService)
                        if (services.isEmpty()) {
                            requireView().findViewById<SwipeRefreshLayout>(R.id.emptyRefreshLayout)?.visibility = View.VISIBLE
                        } else {
                            requireView().findViewById<SwipeRefreshLayout>(R.id.emptyRefreshLayout)?.visibility = View.GONE
                            requireView().findViewById<RecyclerView>(R.id.recyclerView)?.adapter = ServicesAdapter(services, true, false, false, false)
                        }
                    }
                } else {
                    showServerError(response)
                }
            }
        })
    }

    override fun getEmptyTitleResId(): Int {
        return R.string.upcoming_service_empty
    }
}
