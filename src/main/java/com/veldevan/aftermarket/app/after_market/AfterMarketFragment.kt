/*
 * Shows a list of service jobs grouped under month headings, with a sliding panel holding two
 * action buttons. onCreateView wires the list, the panel's arrow icon, the buttons and a
 * fragment-scoped AfterMarketViewModel; each non-null job list it publishes replaces the adapter,
 * and its listener callbacks show or hide a progress view. ServicesAdapter flattens jobs into
 * header and data rows and implements StickyHeaderInterface so the pinned header tracks the
 * nearest header above a row. A data row toggles between collapsed and expanded on tap, offers
 * dismiss and book for New jobs, and opens a detail screen on long press for Booked or Finished
 * jobs.
 */
package com.veldevan.aftermarket.app.after_market

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.view.sticky_header_recycler_view.StickyHeaderInterface
import com.veldevan.aftermarket.utils.showServerError
import com.veldevan.portalapiclient.PortalApiClient
import com.veldevan.portalapiclient.ServiceCallback
import com.veldevan.portalapiclient.ServiceResponse
import com.veldevan.portalapiclient.models.ServiceJob
import com.veldevan.portalapiclient.models.Vehicle
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import kotlinx.android.synthetic.main.fragment_after_market.view.*
import kotlinx.android.synthetic.main.item_after_market.view.*
import java.text.SimpleDateFormat

class AfterMarketFragment : Fragment(), AfterMarketViewModel.Listener {

    companion object {
        /**
         * Request code passed with startActivityForResult when a row's book button opens the
         * workshop picker.
         */
        const val REQUEST_BOOK = 1
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_after_market, container, false)
        val recyclerView = view.recyclerView
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        // The divider direction is read from the layout manager, which is vertical by default, so
        // lines separate stacked rows.
        recyclerView.addItemDecoration(
                DividerItemDecoration(
                        recyclerView.context,
                        (recyclerView.layoutManager as LinearLayoutManager).orientation
                )
        )

        val expandImage = view.expandImage

        val slidingLayout = view.slidingLayout
        // Only fully expanded and collapsed states change the arrow; anchored, dragging or hidden
        // states leave the last icon in place.
        slidingLayout.addPanelSlideListener(object : SlidingUpPanelLayout.PanelSlideListener {
            override fun onPanelSlide(panel: View?, slideOffset: Float) {}

            override fun onPanelStateChanged(panel: View?, previousState: SlidingUpPanelLayout.PanelState?, newState: SlidingUpPanelLayout.PanelState?) {
                when (newState) {
                    SlidingUpPanelLayout.PanelState.EXPANDED -> expandImage.setImageResource(R.drawable.ic_expand_less)
                    SlidingUpPanelLayout.PanelState.COLLAPSED -> expandImage.setImageResource(R.drawable.ic_expand_more)
                    else -> {}
                }
            }
        })

        val adhocButton = view.adHocButton
        adhocButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(Intent(context, PickTaskActivity::class.java))
            }
        })

        val userDefinedButton = view.userDefinedButton
        userDefinedButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Toast.makeText(view.context, "User Defined clicked", Toast.LENGTH_SHORT).show()
            }
        })

        // Scoped to this fragment, so the same instance is returned here and in showDismissPopup.
        val viewModel = ViewModelProviders.of(this).get(AfterMarketViewModel::class.java)
        // Routes the view model's request start and stop callbacks to the progress indicator
        // below.
        viewModel.listener = this
        // Observing with viewLifecycleOwner drops the observer when the view is destroyed; each
        // list builds a fresh adapter instead of updating the old one.
        viewModel.getServiceJobs().observe(viewLifecycleOwner, Observer {
            if(it == null) return@Observer
            recyclerView.adapter = ServicesAdapter(it)
        })
        return view
    }

    override fun onStartRequest() {
        // Safe calls make this a no-op if a request ends after the fragment's view is gone.
        view?.progress?.isVisible = true
    }

    override fun onStopRequest() {
        view?.progress?.isVisible = false
    }

    inner class ServicesAdapter(dataset: List<ServiceJob>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
            StickyHeaderInterface {
        /**
         * These ids come back from getItemViewType; onCreateViewHolder treats any id other than
         * TYPE_HEADER as a data row.
         */
        private val TYPE_HEADER = 1
        private val TYPE_DATA = 2

        /**
         * Formats with the default locale, producing a full month name followed by a four-digit
         * year.
         */
        private val headerDateFormat = SimpleDateFormat("MMMM yyyy")

        private val items = mutableListOf<Item>()

        init {
            items.clear()
            // One header per month, each followed by the jobs created in it
            for (data in dataset) {
                // Headers carry only the formatted month text and a null job, so Item.equals makes
                // two headers of the same month equal.
                val header = Item(TYPE_HEADER, headerDateFormat.format(data.dateCreated), null)
                // contains scans the whole list, so each month gets one header, placed just before
                // the first job from that month.
                if (!items.contains(header)) {
                    items.add(header)
                }
                items.add(Item(TYPE_DATA, null, data))
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                TYPE_HEADER -> {
                    val view = LayoutInflater.from(parent.context).inflate(
                            R.layout.item_after_market_header,
                            parent,
                            false
                    )
                    HeaderViewHolder(view)
                }
                else -> {
                    val view = LayoutInflater.from(parent.context).inflate(
                            R.layout.item_after_market,
                            parent,
                            false
                    )
                    DataViewHolder(view)
                }
            }
        }

        override fun getItemCount(): Int = items.size

        override fun getItemViewType(position: Int): Int = items[position].type

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // A row whose date or job is null is left unbound.
            val item = items[position]
            when (holder) {
                is HeaderViewHolder -> item.date?.let { holder.bind(it) }
                is DataViewHolder -> item.info?.let { holder.bind(it) }
            }
        }

        override fun isHeader(itemPosition: Int): Boolean {
            return items[itemPosition].type == TYPE_HEADER
        }

        override fun getHeaderPositionForItem(itemPosition: Int): Int {
            // Walks back from the row until a header at position 1 or above is found; position 0
            // is the fallback. With rows H,D,D,H,D, row 4 finds the header at 3, while row 2
            // checks 2 and 1, finds none and returns 0, the first header.
            var mHeaderPosition = 0
            var position = itemPosition
            while (position >= 1) {
                if (this.isHeader(position)) {
                    mHeaderPosition = position
                    break
                }
                position -= 1
            }
            return mHeaderPosition
        }

        /**
         * The header layout's root must be a TextView, or this cast throws.
         */
        override fun bindHeaderData(header: View, headerPosition: Int) {
            (header as TextView).text = items[headerPosition].date
        }

        override fun getHeaderLayout(headerPosition: Int): Int {
            return R.layout.item_after_market_header
        }

        /**
         * A flattened row: headers use date, data rows use info, and equality compares all three
         * fields so the header check in init can use contains.
         */
        private inner class Item(val type: Int, val date: String?, val info: ServiceJob?) {

            override fun equals(other: Any?): Boolean {
                if (other is Item) {
                    if (other.type == type &&
                            other.date == date &&
                            other.info == info
                    ) {
                        return true
                    }
                }
                return false
            }
        }

        private inner class HeaderViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            fun bind(header: String) {
                (view as TextView).text = header
            }
        }

        inner class DataViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            /**
             * Two-line label: abbreviated weekday above the two-digit day of the month.
             */
            private val dateFormat = SimpleDateFormat("EEE\ndd")
            var collapsedView = view.collapsedView
            var expandedView = view.expandedView
            var date: TextView = view.date
            var type: TextView = view.type
            var vehicle: TextView = view.vehicle
            var tasks: TextView = view.tasks
            var deleteButton = view.deleteButton
            var bookButton = view.bookButton

            /**
             * Installed once per holder; bind resets both views to collapsed, so a recycled holder
             * never shows another job's expanded state.
             */
            init {
                view.setOnClickListener {
                    if (collapsedView.isVisible) {
                        collapsedView.isVisible = false
                        expandedView.isVisible = true
                    } else {
                        collapsedView.isVisible = true
                        expandedView.isVisible = false
                    }
                }
            }

            fun bind(item: ServiceJob) {
                collapsedView.isVisible = true
                expandedView.isVisible = false
                // Actions exist only for New jobs; listeners are reassigned on every bind so they
                // capture the job now shown in this holder.
                if (item.status == ServiceJob.Status.New) {
                    deleteButton.isVisible = true
                    bookButton.isVisible = true
                    deleteButton.setOnClickListener { showDismissPopup(item) }

                    bookButton.setOnClickListener {
                        // Started from the fragment, so its result returns to the fragment under
                        // REQUEST_BOOK, with the job id as the only extra.
                        startActivityForResult(
                                Intent(context, PickWorkshopActivity::class.java)
                                        .putExtra("SERVICE_JOB_ID", item.id), REQUEST_BOOK)
                    }
                } else {
                    deleteButton.isVisible = false
                    bookButton.isVisible = false
                }
                date.text = dateFormat.format(item.dateCreated)
                type.text = item.type.name
                setVehicleName(item.vehicle)
                // Each task name is followed by a newline, then the final newline is cut off:
                // names A and B give "A\nB\n", lastIndexOf finds 3 and the text becomes "A\nB".
                // With no tasks the index is -1 and the text stays empty.
                val tasksBuilder = StringBuilder()
                for (job in item.items) {
                    tasksBuilder.append(job.name)
                    tasksBuilder.append('\n')
                }
                val index = tasksBuilder.lastIndexOf('\n')
                if (index >= 0) {
                    tasksBuilder.delete(index, tasksBuilder.length)
                }
                val taskString = tasksBuilder.toString()
                tasks.text = taskString
                // The collapsed view shows the same task list as the expanded tasks field.
                collapsedView.text = taskString

                // Returning true consumes the long press in every status, even when no screen is
                // opened; the job itself goes in the extra, so ServiceJob must be Parcelable or
                // Serializable.
                view.setOnLongClickListener {
                    val context = view.context
                    when (item.status) {
                        ServiceJob.Status.Booked -> context.startActivity(
                                Intent(context, FutureServiceDetailsActivity::class.java)
                                        .putExtra("SERVICE_JOB", item)
                        )
                        ServiceJob.Status.Finished -> context.startActivity(
                                Intent(context, PastServiceDetailsActivity::class.java)
                                        .putExtra("SERVICE_JOB", item)
                        )
                        else -> {
                        }
                    }
                    true
                }

            }

            /**
             * Uses the friendly name first, then make and model joined by a space if it is empty,
             * and the vin only if the text is still empty after that.
             */
            private fun setVehicleName(v: Vehicle) {
                vehicle.text = v.friendlyName
                if (vehicle.text.isNullOrEmpty()) {
                    vehicle.text = v.make + " " + v.model
                }
                if (vehicle.text.isNullOrEmpty()) {
                    vehicle.text = v.vin
                }
            }

            fun showDismissPopup(job: ServiceJob) {
                // Yes cancels the job on the server; No just closes the dialog.
                AlertDialog.Builder(view.context)
                        .setMessage(R.string.popup_dismiss_service)
                        .setPositiveButton(R.string.button_yes, { dialogInterface, i ->
                            val viewModel = ViewModelProviders.of(this@AfterMarketFragment).get(AfterMarketViewModel::class.java)
                            // The view model is fetched before the call so the callback can reload
                            // jobs; a failed response shows the server error instead.
                            PortalApiClient.getInstance().cancelUpcomingServiceJob(job.id, object : ServiceCallback<ServiceResponse<Void>> {
                                override fun onResult(response: ServiceResponse<Void>) {
                                    // The dismissed job leaves the upcoming list, which is loaded again.
                                    if (response.isSuccessful) viewModel.loadUpcomingServiceJobs() else showServerError(response)
                                }
                            })
                        })
                        .setNegativeButton(R.string.button_no, { dialogInterface, i -> })
                        .create()
                        .show()

            }
        }
    }
}
