/*
 * Shows notifications filtered by the notification types the user has enabled, with
 * pull-to-refresh on both the list and its empty-state view. onCreate creates the adapter and
 * subscribes to the view model's notifications, and onStart calls refresh. refresh re-reads the
 * filter from preferences, updates the filter title and asks the view model to load. When data
 * arrives, the observer stops the progress indicators, filters the items with the current filter,
 * hands them to the adapter and toggles the empty view. The filter field is shared state: refresh
 * replaces it and the observer reads it.
 */
package com.veldevan.aftermarket.app.notifications.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.veldevan.aftermarket.R
import com.veldevan.aftermarket.app.CommonNotificationsAdapter
import com.veldevan.aftermarket.app.MainActivity
import com.veldevan.aftermarket.app.notifications.model.Notification
import com.veldevan.aftermarket.app.notifications.model.NotificationsFilter
import com.veldevan.aftermarket.utils.ConfigurationHelper
import com.veldevan.aftermarket.utils.PrefUtil

class AllNotificationsFragment : Fragment() {

    private var viewModel: NotificationListViewModel? = null
    private var adapter: CommonNotificationsAdapter? = null
    /**
     * Replaced in refresh() before each load request, so the observer filters with the preferences
     * read at the latest refresh.
     */
    private var filter: NotificationsFilter =
        NotificationsFilter.create(PrefUtil.getNotificationsFilter(), ConfigurationHelper.getInstance(context))

    /**
     * Passes true so the full-screen progress bar stays hidden while the swipe spinner is showing.
     */
    var swipeUpListener: SwipeRefreshLayout.OnRefreshListener = SwipeRefreshLayout.OnRefreshListener { refresh(true) }

    /**
     * Reads the clicked row's tag as its adapter position and shows that item's title; a view with
     * a null tag is ignored.
     */
    val notificationClickListener: View.OnClickListener =
        View.OnClickListener { view ->
            val itemPosition = view.tag as Int?
            if (itemPosition != null) {
                Toast.makeText(
                    context,
                    "Clicked: " + adapter?.mDataSet?.get(itemPosition)?.title,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        adapter = CommonNotificationsAdapter(arrayListOf(), notificationClickListener)

        // ViewModelProviders.of(this) scopes the view model to this fragment.
        viewModel = ViewModelProviders.of(this).get(NotificationListViewModel::class.java)
        // The observer is bound to the fragment's lifecycle and reaches views through requireView,
        // so it relies on the view existing whenever an emission is delivered.
        viewModel?.notifications?.observe(this, Observer { items ->
            requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout_empty).isRefreshing = false
            requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
            // A null list leaves the adapter's current data untouched.
            if (items != null) {
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout_empty).visibility = View.GONE
                adapter?.let { adapter ->

                    // Keep only notifications whose type is enabled in the current filter
                    adapter.setData(items.filter { notification ->
                        if (filter.drivindExceptions &&
                            when (notification.type) {
                                Notification.Type.ACCELERATION -> filter.drivindExceptionAcceleration
                                Notification.Type.CORNERING -> filter.drivindExceptionCornering
                                Notification.Type.BRAKING -> filter.drivindExceptionBraking
                                else -> false
                            }) return@filter true

                        if (filter.smartDrive &&
                            when (notification.type) {
                                Notification.Type.TRIP_START -> filter.smartDriveTripStart
                                Notification.Type.TRIP_END -> filter.smartDriveTripEnd
                                else -> false
                            }) return@filter true

                        if (filter.beacons &&
                            when (notification.type) {
                                Notification.Type.MBEACON_MISSING -> filter.missingBeacons
                                Notification.Type.MBEACON_COMMON -> filter.commonBeaconEvents
                                else -> false
                            }) return@filter true

                        // These four types have no group switch; only their individual setting
                        // decides.
                        if (when (notification.type) {
                                Notification.Type.GROUP_MESSAGE -> filter.groupMessages
                                Notification.Type.PARKING_METER -> filter.parkingMeter
                                Notification.Type.PLACE -> filter.placeNotifications
                                Notification.Type.AREA -> filter.outOfArea
                                else -> false
                            }) return@filter true

                        // Any type not named in one of the four when blocks is dropped.
                        false
                    })

                    // The empty view is shown whenever the filter removes every item, even though
                    // the loaded list was non-null.
                    if (adapter.itemCount > 0) {
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout_empty).visibility =
                            View.GONE
                    } else {
                        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout_empty).visibility =
                            View.VISIBLE
                    }
                }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_all_notifications, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Row sizes are treated as independent of content changes, so adapter updates do not
        // trigger a re-measure of the list itself.
        requireView().findViewById<RecyclerView>(R.id.notification_list).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.notification_list).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.notification_list)
            .addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        requireView().findViewById<RecyclerView>(R.id.notification_list).adapter = adapter
        requireView().findViewById<TextView>(R.id.title_textView).setText(R.string.all_notifications_empty)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
            .setOnRefreshListener(swipeUpListener)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout_empty)
            .setOnRefreshListener(swipeUpListener)
        // The empty view stays visible until the first result with at least one matching
        // notification arrives.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout_empty).visibility = View.VISIBLE

        // The filter screen opens only when the host is MainActivity; elsewhere the tap does
        // nothing.
        requireView().findViewById<LinearLayout>(R.id.all_notifications_filter).setOnClickListener {
            if (activity is MainActivity) {
                ((activity as MainActivity).openAllNotificationFilterActivity())
            }
        }
    }


    override fun onStart() {
        super.onStart()

        // Running in onStart means the list is reloaded and the filter re-read each time the
        // fragment becomes visible, including after leaving the filter screen.
        refresh(false)
    }

    private fun refresh(swipeToRefresh: Boolean) {
        if (!swipeToRefresh) {
            requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
        }

        filter = NotificationsFilter.create(PrefUtil.getNotificationsFilter(), ConfigurationHelper.getInstance(context))
        updateFilterTitle()
        viewModel?.loadData()
    }

    /**
     * Called from refresh right after the filter is rebuilt, so the header shows the settings used
     * for the pending load.
     */
    private fun updateFilterTitle() {
        val title = filter.getCurrentConfigAsTitle(context)
        requireView().findViewById<TextView>(R.id.all_notifications_filter_mode).text = title
    }
}
