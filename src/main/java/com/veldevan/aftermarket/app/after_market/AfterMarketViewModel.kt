/*
 * Loads finished and upcoming service jobs through two separate PortalApiClient requests and
 * exposes them merged into one LiveData list, newest first. The first getServiceJobs call creates
 * the LiveData and starts both loads. Each callback replaces its own cached list and rebuilds the
 * merged list, so an observer may see a partial list until the second response arrives. The two
 * in-progress flags are shared so that the Listener gets one onStartRequest when the first request
 * begins and one onStopRequest only after both requests have ended.
 */
package com.veldevan.aftermarket.app.after_market

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.ServiceJob

class AfterMarketViewModel : ViewModel() {

    /**
     * Created in getServiceJobs; updateJobs writes to it, so it must exist before any load
     * callback runs.
     */
    private lateinit var serviceJobs: MutableLiveData<List<ServiceJob>>
    private var historyServiceJobs: MutableList<ServiceJob> = mutableListOf()
    private var upcomingServiceJobs: MutableList<ServiceJob> = mutableListOf()

    /**
     * One flag per request; the listener notifications read them together through
     * isRequestInProgress.
     */
    private var historyRequestInProgress = false
    private var upcomingRequestInProgress = false

    var listener: Listener? = null

    private val isRequestInProgress: Boolean
        get() = historyRequestInProgress || upcomingRequestInProgress

    // SERVICE JOBS

    fun getServiceJobs(): LiveData<List<ServiceJob>> {
        // Both job lists are requested on first access only
        if (!::serviceJobs.isInitialized) {
            serviceJobs = MutableLiveData()
            loadHistoryServiceJobs()
            loadUpcomingServiceJobs()
        }
        return serviceJobs
    }

    private fun loadHistoryServiceJobs() {
        val callback = object : ServiceCallback<ServiceResponse<List<ServiceJob>>> {
            override fun onResult(response: ServiceResponse<List<ServiceJob>>) {
                if (response.isSuccessful) {
                    val jobs = response.getResult()
                    if (jobs != null) {
                        historyServiceJobs!!.clear()
                        historyServiceJobs!!.addAll(jobs)
                        updateJobs()
                    }
                }
                // Cleared whether or not the call succeeded, so a failed or null response keeps
                // the previous history list but still ends the request.
                historyRequestInProgress = false

                // Send notification
                if (!isRequestInProgress) {
                    listener?.onStopRequest()
                }
            }
        }

        // Send notification
        if (!isRequestInProgress) {
            // Fires only when neither request was running yet; the flag is set afterwards, so this
            // check sees the state before the request starts.
            listener?.onStartRequest()
        }
        historyRequestInProgress = true

        PortalApiClient.getInstance().getServiceJobsByStatus(ServiceJob.Status.Finished, callback)
    }

    /**
     * Public, so it can be called again to refresh upcoming jobs alone; it shares the start and
     * stop bookkeeping with the history load.
     */
    fun loadUpcomingServiceJobs() {
        val callback = object : ServiceCallback<ServiceResponse<List<ServiceJob>>> {
            override fun onResult(response: ServiceResponse<List<ServiceJob>>) {
                if (response.isSuccessful) {
                    val jobs = response.getResult()
                    if (jobs != null) {
                        upcomingServiceJobs!!.clear()
                        upcomingServiceJobs!!.addAll(jobs)
                        updateJobs()
                    }
                }
                upcomingRequestInProgress = false

                // Send notification
                if (!isRequestInProgress) {
                    listener?.onStopRequest()
                }
            }
        }

        // Send notification
        if (!isRequestInProgress) {
            listener?.onStartRequest()
        }
        upcomingRequestInProgress = true

        PortalApiClient.getInstance().getUpcomingServiceJobsForVehicle(callback)
    }

    private fun updateJobs() {
        val allJobs = serviceJobs
        val concatList = ArrayList<ServiceJob>()
        concatList.addAll(historyServiceJobs!!)
        concatList.addAll(upcomingServiceJobs!!)

        // Sort arrays in descending order
        if (concatList.size > 1) {
            // Negating the creation time makes the ascending sortBy put the newest first: times
            // 300 and 100 get keys -300 and -100, so the 300 job comes first.
            concatList.sortBy { -it.dateCreated.time }
        }

        allJobs.setValue(concatList)
    }

    // INTERFACE

    interface Listener {
        fun onStartRequest()
        fun onStopRequest()
    }

}
