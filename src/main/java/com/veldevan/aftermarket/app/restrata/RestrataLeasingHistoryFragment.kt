/*
 * Fills the shared leasing-services screen with past services. loadData fetches all leasing
 * services, keeps only those that have a serviceDate, and shows either the list or the empty
 * layout, with the empty title taken from service_empty.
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

class RestrataLeasingHistoryFragment : RestrataLeasingFragment() {

    override fun getEmptyTitleResId() = R.string.service_empty

    override fun loadData() {
        PortalApiClient.getInstance()
            .getRestrataLeasingServices(object : ServiceCallback<ServiceResponse<List<RestrataLeasingService>>> {
                override fun onResult(response: ServiceResponse<List<RestrataLeasingService>>?) {
                    // The callback may come back after the view has been destroyed; without this
                    // check the requireView calls below would throw.
                    if (view == null) return
                    // Both the overlay and both spinners are reset whatever the outcome, because
                    // the refresh may have started from either swipe layout or from a non-swipe
                    // trigger.
                    requireView().findViewById<FrameLayout>(R.id.progress)?.visibility = FrameLayout.GONE
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
                    requireView().findViewById<SwipeRefreshLayout>(R.id.emptyRefreshLayout)?.isRefreshing = false
                    if (response!!.isSuccessful) {
                        (response.result as? List<RestrataLeasingService>)?.also { list ->
                            list.filter { it.serviceDate != null }.also { history ->
                                if (history.isEmpty())
                                    // Entries without a serviceDate are dropped first. Three
                                    // services with one dated give a single row, while none dated
                                    // show the empty layout and leave the list's adapter as it
                                    // was.
                                    requireView().findViewById<SwipeRefreshLayout>(R.id.emptyRefreshLayout)
                                        ?.visibility = View.VISIBLE
                                else {
                                    requireView().findViewById<SwipeRefreshLayout>(R.id.emptyRefreshLayout)
                                        ?.visibility = View.GONE
                                    requireView().findViewById<RecyclerView>(R.id.recyclerView)?.apply {
                                        // A new adapter with default flags is created on every
                                        // successful non-empty load instead of updating the old
                                        // one.
                                        adapter = ServicesAdapter(history)
                                    }
                                }
                            }
                        }
                    } else {
                        showServerError(response)
                    }
                }
            })
    }
}
