/*
 * Shows the progress of a remote request as a list, kept in step with the status that
 * RDProgressPresenter polls. The fragment subscribes the presenter in onResume and unsubscribes it
 * in onPause. Each status goes to onStatusUpdate, which compares it with the values in RDManager,
 * writes changes back and tells RDProgressAdapter which rows to add or refresh. List buttons come
 * back through RDProgressListListener, and a local broadcast marking the end of a cancellation
 * restarts polling.
 */
package com.veldevan.aftermarket.app.diagnostics.progress

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.MyApplication
import com.veldevan.aftermarket.app.diagnostics.RDFragmentUpdateListener
import com.veldevan.aftermarket.app.diagnostics.RDManager
import com.veldevan.aftermarket.app.diagnostics.RDStatus
import com.veldevan.diagnostics.models.RDRequestStatus
import com.veldevan.portalapiclient.ServiceError
import kotlinx.android.synthetic.main.fragment_rd_progress.view.*

class RDProgressFragment : Fragment(), RDProgressContract.View, RDProgressListListener {

    private lateinit var updateListener: RDFragmentUpdateListener

    private lateinit var listAdapter: RDProgressAdapter

    private lateinit var presenter: RDProgressPresenter

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_rd_progress, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent fragment must implement RDFragmentUpdateListener, otherwise this cast throws
        // ClassCastException on attach.
        updateListener = parentFragment as RDFragmentUpdateListener
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().progress_list?.layoutManager =
                LinearLayoutManager(activity!!, LinearLayoutManager.VERTICAL, false)

        // Setup the list
        listAdapter = RDProgressAdapter(this)
        requireView().progress_list.adapter = listAdapter

        // Disable change animations for updated items
        (requireView().progress_list.itemAnimator as SimpleItemAnimator).supportsChangeAnimations =
                false

        // The adapter and presenter both exist before onResume first subscribes and refreshes the
        // list.
        presenter = RDProgressPresenter()
    }

    override fun onResume() {
        super.onResume()
        // Subscribing starts polling unless a cancellation is pending; the receiver is registered
        // only while the fragment is resumed, paired with the unregister in onPause.
        presenter.subscribe(this)
        listAdapter.updateList()
        LocalBroadcastManager.getInstance(MyApplication.getInstance().applicationContext)
                .registerReceiver(mRDRequestCancellationFinishedBroadcast,
                        IntentFilter("com.veldevan.RD_CANCELLATION_FINISHED_BROADCAST"))

    }

    override fun onPause() {
        super.onPause()
        presenter.unSubscribe()
        LocalBroadcastManager.getInstance(MyApplication.getInstance().applicationContext)
                .unregisterReceiver(mRDRequestCancellationFinishedBroadcast)
    }

    // True when the fragment has no activity or its activity is finishing.
    override val isClosing: Boolean
        get() = activity == null || activity!!.isFinishing

    /**
     * Not implemented; throws [NotImplementedError]. Interface requirement to receive a
     * [ServiceError] from rest API call
     *
     * @param error        - [ServiceError] object
     * @param errorMessage - Error message
     */
    override fun onNetworkError(error: ServiceError, errorMessage: String?) {
        TODO("not implemented")
    }


    /**
     * Not implemented; throws [NotImplementedError]. Interface requirement to receive an
     * indication that an API data request has started/stopped and thus UI updates can be shown
     * accordingly.
     *
     * @param loading - True if data loading has started, false otherwise
     */
    override fun dataLoadingStatusChanged(loading: Boolean) {
        TODO("not implemented")
    }

    // The status comparison ignores case, so "running" after "RUNNING" changes nothing; only a
    // real change is stored and redrawn, and an end state first drops the warning rows.
    override fun onStatusUpdate(requestStatus: RDRequestStatus) {
        val currentStatus = RDManager.rdCurrentStatus
        val newStatus = requestStatus.lastStatus
        if (newStatus != null && !currentStatus.equals(newStatus, true)) {
            RDManager.rdCurrentStatus = newStatus
            if (RDStatus.isEndState(newStatus)) {
                listAdapter.removeWarnings() // Remove any warning messages...
            }
            listAdapter.updateStatus()
            listAdapter.updateInfo()
        }

        // Any non-null result is stored; the first one adds a row, and a later one refreshes that
        // row only if either description differs. Warnings are passed on every call, whatever
        // changed.
        val existingResult = RDManager.rdResult
        val resultFromStatus = requestStatus.result
        if (resultFromStatus != null) {
            RDManager.rdResult = resultFromStatus
            if (existingResult == null) {
                listAdapter.addResultItem()
            } else if (!existingResult.technicalDescription.equals(resultFromStatus.technicalDescription) ||
                    !existingResult.userFriendlyDescription.equals(resultFromStatus.userFriendlyDescription, false)
            ) {
                listAdapter.updateResultItem()
            }
        }
        listAdapter.showWarnings(requestStatus.activeWarnings)
    }

    override fun onCancelClicked() {
        presenter.cancelRequest()
    }

    override fun onNewRequestClicked() {
        // Unsubscribing first stops polling and detaches this view, so a response arriving later
        // cannot redraw data that clearData is about to reset.
        presenter.unSubscribe()
        RDManager.clearData()
        updateListener.updateFragment()
    }

    // Clears the flag that made subscribe skip polling, restarts polling and redraws the status
    // row once the cancellation-finished broadcast arrives.
    private val mRDRequestCancellationFinishedBroadcast = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            RDManager.isCancellationInProgress = false
            presenter.startStatusUpdates()
            listAdapter.updateStatus() // Update the UI to show the current status
        }
    }



}
