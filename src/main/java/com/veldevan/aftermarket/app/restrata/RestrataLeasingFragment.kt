/*
 * Holds the shared screen for lists of leasing services, while each subclass decides what to fetch
 * and what the empty state says. onCreateView wires one list and two swipe layouts, one around the
 * list and one around the empty state, and starts the list with an empty adapter. A refresh comes
 * from onStart, from a vehicle-picker broadcast, or from a swipe, and each one goes through
 * refresh to the subclass's loadData. The subclass's callback is expected to hide the progress
 * overlay, stop the swipe spinners, and install a ServicesAdapter with the new data.
 */
package com.veldevan.aftermarket.app.restrata

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.utils.ScpDateTimeFormatter
import com.veldevan.portalapiclient.models.restrata.RestrataLeasingService

sealed class RestrataLeasingFragment : Fragment() {

    private var recyclerView: RecyclerView? = null
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var emptyRefreshLayout: SwipeRefreshLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_restrata_leasing_services, container, false)
        // The text is taken from the subclass once, when the view is created, so the title has to
        // be a fixed string resource.
        view.findViewById<TextView>(R.id.emptyTitle).setText(getEmptyTitleResId())
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        emptyRefreshLayout = view.findViewById(R.id.emptyRefreshLayout)
        val rv = view.findViewById<RecyclerView>(R.id.recyclerView)
        rv.setHasFixedSize(true)
        rv.layoutManager = LinearLayoutManager(rv.context)
        // Attaching an empty adapter right away means the list has an adapter before the first
        // load completes; each load then swaps in a new adapter.
        rv.adapter = ServicesAdapter(listOf())
        recyclerView = rv
        // Both layouts share one listener, so swiping either the list or the empty state triggers
        // the same reload.
        swipeRefreshLayout.setOnRefreshListener(swipeUpListener)
        emptyRefreshLayout.setOnRefreshListener(swipeUpListener)
        return view
    }

    override fun onStart() {
        super.onStart()
        // Here, unlike the finance screen, the first load starts before the receiver is
        // registered.
        refresh(false)
        context?.apply {
            LocalBroadcastManager.getInstance(this)
                .registerReceiver(vehicleChangedReceiver, IntentFilter("com.Scope.Driver.ACTION_VEHICLE_PICKER"))
        }
    }

    override fun onStop() {
        super.onStop()
        context?.apply {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(vehicleChangedReceiver)
        }
    }

    /**
     * Must return a string resource id; it is passed straight to setText.
     */
    protected abstract fun getEmptyTitleResId(): Int

    /**
     * It is called once per refresh without arguments and returns nothing, so results must be
     * applied to the view from the implementation's own callback.
     */
    protected abstract fun loadData()

    private fun refresh(swipeToRefresh: Boolean) {
        // A swipe refresh already shows the swipe layout's own spinner, so the full progress
        // overlay is only shown for refreshes from onStart or the vehicle broadcast.
        if (!swipeToRefresh)
            requireView().findViewById<FrameLayout>(R.id.progress).visibility = FrameLayout.VISIBLE
        loadData()
    }

    private val vehicleChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, receiverIntent: Intent) {
            refresh(false)
        }
    }

    private val swipeUpListener = SwipeRefreshLayout.OnRefreshListener {
        refresh(true)
    }

    /**
     * The flags are fixed for each adapter instance, so every row bound by one adapter shows the
     * same date field and the same set of visible rows; the defaults show serviceDate plus branch,
     * dealer and type.
     */
    protected inner class ServicesAdapter(
        val dataSet: List<RestrataLeasingService>,
        val showNextServiceDate: Boolean = false,
        val showBranch: Boolean = true,
        val showDealer: Boolean = true,
        val showType: Boolean = true
    ) :
        RecyclerView.Adapter<ServicesAdapter.ViewHolder>() {

        /**
         * Uses the enclosing fragment's getString, so an adapter can only be built while the
         * fragment is attached to a context.
         */
        private val dateFormat = ScpDateTimeFormatter.forPattern(getString(R.string.restrata_leasing_format_date))

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_restrata_leasing_service, parent, false)
            return ViewHolder(view)
        }

        override fun getItemCount(): Int {
            return dataSet.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(dataSet[position])
        }

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            private val branchRow = view.findViewById<View>(R.id.branchRow)
            private val dealerRow = view.findViewById<View>(R.id.dealerRow)
            private val typeRow = view.findViewById<View>(R.id.typeRow)
            private val date = view.findViewById<TextView>(R.id.date)
            private val branch = view.findViewById<TextView>(R.id.branch)
            private val dealer = view.findViewById<TextView>(R.id.dealer)
            private val type = view.findViewById<TextView>(R.id.type)

            fun bind(item: RestrataLeasingService) {
                // A null date in the chosen field leaves the date text unchanged rather than
                // clearing it.
                if (showNextServiceDate)
                    item.nextServiceDate?.apply { date.text = dateFormat.print(this) }
                else
                    item.serviceDate?.apply { date.text = dateFormat.print(this) }
                // When a flag is off, the whole row is hidden instead of blanking its text, which
                // also hides that row's label.
                if (showBranch)
                    branch.text = item.branch
                else
                    branchRow.visibility = View.GONE
                if (showDealer)
                    dealer.text = item.dealerId
                else
                    dealerRow.visibility = View.GONE
                if (showType)
                    type.text = item.serviceType
                else
                    typeRow.visibility = View.GONE
            }

        }
    }
}
