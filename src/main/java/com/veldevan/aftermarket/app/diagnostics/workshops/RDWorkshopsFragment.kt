/*
 * Runs the workshop list screen. It wires a RecyclerView to RDWorkshopsAdapter and fetches
 * workshops through RDRestClient on view creation, on pull-to-refresh and on a local
 * vehicle-change broadcast. The swipe spinner is turned on before each request and off when it
 * completes. Tapping a workshop opens RDRequestActivity with the workshop as an extra, and an OK
 * result from it asks the parent fragment to update. The adapter and receiver are created in
 * onViewCreated, so the later callbacks depend on that having run first.
 */
package com.veldevan.aftermarket.app.diagnostics.workshops

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.CustomTransitionActionBarActivity
import com.veldevan.aftermarket.app.MyApplication
import com.veldevan.aftermarket.app.diagnostics.RDFragmentUpdateListener
import com.veldevan.aftermarket.app.diagnostics.RDRequestActivity
import com.veldevan.diagnostics.RDRestClient
import com.veldevan.diagnostics.models.RDWorkshop
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse

class RDWorkshopsFragment : Fragment(), RDWorkshopsListListener {

    /**
     * Set in onViewCreated, and the REST callback and the receiver both use it.
     */
    private lateinit var listAdapter: RDWorkshopsAdapter
    private var updateListener: RDFragmentUpdateListener? = null
    /**
     * Registered only between onResume and onPause, so broadcasts sent while the fragment is not
     * resumed are not received.
     */
    private lateinit var insuredVehicleChangedReceiver: InsuredVehicleChangedReceiver

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_rd_workshops, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        insuredVehicleChangedReceiver = InsuredVehicleChangedReceiver()

        val workshopsList = requireView().findViewById<RecyclerView?>(R.id.workshops_list)
        workshopsList?.layoutManager = LinearLayoutManager(requireActivity(), LinearLayoutManager.VERTICAL, false)

        listAdapter = RDWorkshopsAdapter(this)
        requireView().findViewById<RecyclerView>(R.id.workshops_list).adapter = listAdapter

        // Pull-to-refresh repeats the same fetch as the initial load.
        requireView().findViewById<SwipeRefreshLayout>(R.id.workshops_list_swipe_refresh)?.setOnRefreshListener {
            loadWorkshops()
        }

        loadWorkshops()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The parent fragment must implement RDFragmentUpdateListener, because the cast throws
        // otherwise.
        updateListener = parentFragment as RDFragmentUpdateListener
    }

    override fun onResume() {
        super.onResume()
        // Only local broadcasts with exactly this action reach the receiver.
        LocalBroadcastManager
            .getInstance(MyApplication.getInstance().applicationContext)
            .registerReceiver(insuredVehicleChangedReceiver, IntentFilter("com.Scope.Driver.ACTION_VEHICLE_PICKER"))
    }

    override fun onPause() {
        super.onPause()

        LocalBroadcastManager
            .getInstance(MyApplication.getInstance().applicationContext)
            .unregisterReceiver(insuredVehicleChangedReceiver)
    }

    override fun onWorkshopItemClicked(workshop: RDWorkshop, itemIndex: Int) {
        Log.i("TAG", workshop.description)

        // The host activity is cast to CustomTransitionActionBarActivity, so this screen expects
        // that activity type.
        val intent = Intent(activity as CustomTransitionActionBarActivity, RDRequestActivity::class.java)
        intent.putExtra("com.veldevan.WORKSHOP_EXTRA", workshop)

        // This request code is checked again in onActivityResult, so both places must use the same
        // value.
        startActivityForResult(intent, 231)
        requireActivity().overridePendingTransition(R.anim.slide_bottom_in, R.anim.fade_back)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result triggers the parent update, and cancellations are ignored.
        if (requestCode == 231 && resultCode == Activity.RESULT_OK) {
            updateListener?.updateFragment()
        }
    }

    private fun loadWorkshops() {
        // The spinner is shown before the request and cleared in the callback whatever the
        // outcome.
        requireView().findViewById<SwipeRefreshLayout>(R.id.workshops_list_swipe_refresh)!!.isRefreshing = true

        // load all workshops
        RDRestClient.getInstance().getRDWorkshops(object : ServiceCallback<ServiceResponse<List<RDWorkshop>>> {

            override fun onResult(response: ServiceResponse<List<RDWorkshop>>) {
                if (response.isSuccessful) {
                    listAdapter.setWorkshops(response.result)
                } else {
                    // A failed fetch passes an empty list. That clears any shown workshops with a
                    // full redraw, or inserts nothing when none were shown.
                    listAdapter.setWorkshops(emptyList())
                    Log.i("TAG", "failed")
                }

                // The view is read with ?. because the response may arrive after the fragment's
                // view is gone.
                view?.findViewById<SwipeRefreshLayout>(R.id.workshops_list_swipe_refresh)?.isRefreshing = false
            }
        })
    }

    /**
     * It is inner so it can reach listAdapter and loadWorkshops. It refreshes the vehicle row
     * first, then fetches the workshops again.
     */
    private inner class InsuredVehicleChangedReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, receiverIntent: Intent) {
            listAdapter.updateVehicleData()
            loadWorkshops()
        }
    }
}
