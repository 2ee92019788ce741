/*
 * Polls the request status every 2000 ms through a Handler and passes each result to the
 * subscribed view until an end state is reached. Every start and stop bumps a generation counter,
 * so responses from an abandoned round see they are stale and stop rescheduling.
 */
package com.veldevan.aftermarket.app.diagnostics.progress

import android.os.Handler
import com.veldevan.aftermarket.app.MyApplication
import com.veldevan.aftermarket.app.diagnostics.RDManager
import com.veldevan.aftermarket.app.diagnostics.RDStatus
import com.veldevan.diagnostics.RDRestClient
import com.veldevan.diagnostics.models.RDRequestStatus
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse

class RDProgressPresenter : RDProgressContract.Presenter {
    private var view: RDProgressContract.View? = null
    /**
     * The no-argument Handler binds to the Looper of the thread that creates the presenter, so
     * delayed polls run there.
     */
    private val handler: Handler = Handler()
    private val periodicRunnable = Runnable { getRequestStatus() }
    private var pollGeneration = 0
    override fun subscribe(view: RDProgressContract.View) {
        this.view = view
        // While a cancellation is pending, polling stays off until the fragment's broadcast
        // receiver restarts it.
        if (!RDManager.isCancellationInProgress) {
            startStatusUpdates()
        }
    }

    override fun unSubscribe() {
        view = null
        stopStatusUpdates()
    }

    override fun cancelRequest() {
        val workshopId = RDManager.rdWorkshop?.id
        val requestId = RDManager.rdRequestId

        // Without both ids nothing is sent and the cancellation flag stays unset.
        if (workshopId == null || requestId == null) {
            return
        }

        RDManager.isCancellationInProgress = true
        stopStatusUpdates()
        RDRestClient.getInstance()
                .cancelRDRequest(workshopId, requestId, MyApplication.getInstance().applicationContext)
    }

    fun startStatusUpdates() {
        pollGeneration++
        getRequestStatus()
    }

    private fun stopStatusUpdates() {
        pollGeneration++
        handler.removeCallbacks(periodicRunnable)
    }

    private fun getRequestStatus() {
        // A request sent in generation 3 whose response arrives after a stop raised the counter to
        // 4 does not reschedule, though a subscribed view still receives that update.
        val generation = pollGeneration

        RDRestClient.getInstance().getRDRequestStatus(
                RDManager.rdWorkshop?.id,
                RDManager.rdRequestId,
                (object : ServiceCallback<ServiceResponse<RDRequestStatus>> {
                    override fun onResult(response: ServiceResponse<RDRequestStatus>) {
                        if (response.isSuccessful) {
                            response.result?.let {
                                view?.onStatusUpdate(it)

                                if (!RDStatus.isEndState(it.lastStatus) && view != null &&
                                        generation == pollGeneration) {
                                    handler.postDelayed(periodicRunnable, 2000L)
                                }
                            }
                        } else if (view != null && generation == pollGeneration) {
                            handler.postDelayed(periodicRunnable, 2000L)
                        }
                    }
                }))
    }
}
