/*
 * Shows a list of driving events for the selected insured vehicle, loaded from the portal over a
 * date window taken from configuration. Each load is a TeenSafetyTask started by refresh. Its
 * listener callback builds a new adapter on the UI thread and clears mAsyncTask, the shared marker
 * of the one running load. Loads start on resume, on a swipe in either refresh layout, and on a
 * vehicle-change broadcast, which cancels the running load first.
 */
package com.veldevan.aftermarket.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.flurry.android.FlurryAgent;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.apiclient.PortalApi;
import com.veldevan.aftermarket.apiclient.ResponseListener;
import com.veldevan.aftermarket.apiclient.ResponseMode;
import com.veldevan.aftermarket.apiclient.ServiceResponse;
import com.veldevan.aftermarket.models.EntityList;
import com.veldevan.aftermarket.models.Event;
import com.veldevan.aftermarket.utils.BaiduHelper;
import com.veldevan.aftermarket.utils.ConfigurationHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

public class TeenSafetyFragment extends ListFragment {
    /**
     * Passed to each new adapter's constructor, though the adapter's own getView builds
     * TeenSafetyListItem rows instead.
     */
    private final int mResId = R.layout.teen_safety_list_item;
    private InsuredVehicleChangedReceiver mInsuredVehicleChangedReceiver;
    /**
     * Replaced with a new list on every response; row clicks index into it, so it must be the list
     * the current adapter shows.
     */
    private List<Event> mEvents = new ArrayList<Event>();
    private TeenSafetyListAdapter mAdapter;
    private ProgressBar mProgressBar;
    /**
     * Non-null while a load is in flight; refresh, the response callback, onCancelled and the
     * receiver all read or reset it on the main thread.
     */
    private TeenSafetyTask mAsyncTask = null;
    /**
     * Read from configuration in onCreateView; when false, row taps do nothing.
     */
    private boolean clickableItems = true;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SwipeRefreshLayout mSwipeRefreshLayoutEmpty;

    /**
     * Shared by both refresh layouts; it passes true because the swipe indicator stands in for the
     * progress bar.
     */
    public SwipeRefreshLayout.OnRefreshListener swipeUpListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refresh(true);
        }
    };

    public TeenSafetyFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_teen_safety, container, false);
        ListView lv = rootView.findViewById(android.R.id.list);
        // The divider is a non-selectable header, so list positions run one ahead of adapter
        // indices.
        lv.addHeaderView(inflater.inflate(R.layout.horizontal_divider, lv, false), null, false);
        mProgressBar = rootView.findViewById(com.veldevan.surabraJac.R.id.ProgressBar);
        TextView emptyTextView = rootView.findViewById(com.veldevan.surabraJac.R.id.title_textView);
        emptyTextView.setText(getText(R.string.notifications_empty));

        mSwipeRefreshLayout = rootView.findViewById(com.veldevan.surabraJac.R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(swipeUpListener);
        mSwipeRefreshLayoutEmpty = rootView.findViewById(com.veldevan.surabraJac.R.id.swipe_refresh_layout_empty);
        mSwipeRefreshLayoutEmpty.setOnRefreshListener(swipeUpListener);
        ConfigurationHelper configurationHelper = ConfigurationHelper.getInstance(getContext());
        clickableItems = configurationHelper.driverExceptionsClickable();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the fragment resumes, showing the progress bar, unless a load is
        // already running.
        refresh(false);
        mInsuredVehicleChangedReceiver = new InsuredVehicleChangedReceiver();
        // Registered here and unregistered in onPause, so vehicle changes are acted on only while
        // the fragment is resumed.
        LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext()).registerReceiver(mInsuredVehicleChangedReceiver, new IntentFilter("com.Scope.Driver.ACTION_VEHICLE_PICKER"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext()).unregisterReceiver(mInsuredVehicleChangedReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
        ConfigurationHelper configurationHelper = ConfigurationHelper.getInstance(getActivity());
        if (configurationHelper.isFlurryEnabled()) {
            FlurryAgent.onPageView();
            // The timed event opened here is closed in onStop under the same flag check.
            FlurryAgent.logEvent("Driving Exceptions Screen", true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ConfigurationHelper configurationHelper = ConfigurationHelper.getInstance(getActivity());
        if (configurationHelper.isFlurryEnabled()) {
            FlurryAgent.endTimedEvent("Driving Exceptions Screen");
        }
    }

    @Override
    public void onDestroyView() {
        // Marks a running load as cancelled when its views are torn down, so onCancelled, if it
        // runs, can clear mAsyncTask.
        if (mAsyncTask != null) {
            mAsyncTask.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (clickableItems) {

            super.onListItemClick(l, v, position, id);

            // Uses id rather than position: for an ArrayAdapter behind a header, id is the row's
            // index in mEvents, while position also counts the divider. The first event has
            // position 1 and id 0.
            Event event = mEvents.get((int) id);
            // Events whose Position is (0, 0) open nothing; TeenSafetyListItem disables the same
            // rows.
            if (event.Position[0] == 0 && event.Position[1] == 0) return;

            openDetailsActivity(event);
        }
    }

    private void refresh(boolean suppressProgressBar) {
        // Only one load runs at a time. mAsyncTask is cleared only when the response arrives or
        // the task is cancelled, so a swipe during a load is dropped. A vehicle change replaces
        // the running load instead.
        if (mAsyncTask == null) {
            if (!suppressProgressBar) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
            mAsyncTask = new TeenSafetyTask();
            mAsyncTask.execute();
        }
    }

    /**
     * Removes the old vehicle's rows while the next load runs; before the first response mAdapter
     * is null and nothing happens.
     */
    private void clearListView() {
        if (mAdapter != null) {
            mAdapter.clear();
        }
    }

    private void openDetailsActivity(Event item) {
        // The details intent comes from BaiduHelper and carries the whole event as the "event"
        // extra.
        Intent intent = BaiduHelper.getTeenSafetyDetailsIntent(getActivity());
        intent.putExtra("event", item);
        if (getActivity() != null) {
            getActivity().startActivity(intent);
        }
    }

    public class TeenSafetyTask extends AsyncTask<Void, Void, Void> implements ResponseListener {
        @Override
        protected void onPreExecute() {
            // Hides the empty state while loading; responseReceived shows it again if the result
            // is empty.
            mSwipeRefreshLayoutEmpty.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Read when the load runs, so a load started after a change broadcast uses the new
            // vehicle.
            int insuredVehicleId = MyApplication.getInstance().getInsuredVehicleId();
            ConfigurationHelper configurationHelper = ConfigurationHelper.getInstance(TeenSafetyFragment.this.getActivity());
            DateTime now = DateTime.now();
            int endDaysInPast = configurationHelper.getDrivingExceptionsEndDaysInPast();
            if (endDaysInPast > 0) {
                // If this variable is set, set the end time back to the beginning of the day and move it backwards by the configured number of days minus one
                now = now.withTimeAtStartOfDay().minusDays(endDaysInPast - 1);
            }
            // The start is always midnight, range days before the end. With range 7 and a run at
            // 15:30 on day D, endDaysInPast 0 gives D-7 00:00 to D 15:30. A value of 1 gives D-7
            // 00:00 to D 00:00, and 3 gives D-9 00:00 to D-2 00:00.
            DateTime past = now.minusDays(configurationHelper.getDrivingExceptionsDateRange()).withTimeAtStartOfDay();

            // The result arrives through responseReceived, not through the task's return value.
            new PortalApi().getEvents(insuredVehicleId, past, now, ResponseMode.FORCE_REFRESH, this);

            return null;
        }

        @Override
        public void responseReceived(final ServiceResponse response) {
            // View work is posted to the UI thread and skipped when the activity is gone or
            // finishing.
            final Activity activity = TeenSafetyFragment.this.getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // A load that has been replaced by a newer one is ignored.
                        if (mAsyncTask != TeenSafetyTask.this) return;
                        // Clearing the marker lets the next refresh start.
                        mAsyncTask = null;
                        // Both indicators are stopped, since either layout may have started the
                        // load.
                        mSwipeRefreshLayout.setRefreshing(false);
                        mSwipeRefreshLayoutEmpty.setRefreshing(false);
                        // Rechecked because the activity can detach between posting and running.
                        if (TeenSafetyFragment.this.getActivity() == null) return;

                        if (response.isSuccess()) {
                            EntityList<Event> eventsList = (EntityList<Event>) response.result;
                            if (eventsList != null && eventsList.Data != null) {
                                mEvents = new ArrayList<Event>(Arrays.asList(eventsList.Data));
                                // Rows appear in the reverse of the order the response lists them.
                                Collections.reverse(mEvents);
                            } else {
                                mEvents = new ArrayList<Event>();
                            }
                        } else { // Hand the error to the activity and use an empty list so that the view is still rendered
                            // The host activity must be a MainActivity here, or the cast throws.
                            if (TeenSafetyFragment.this.getActivity() != null) {
                                ((MainActivity) TeenSafetyFragment.this.getActivity()).handleServiceError(response.error);
                            }
                            mEvents = new ArrayList<Event>();
                        }

                        // A fresh adapter over the new list keeps the adapter and mEvents pointing
                        // at the same list.
                        mAdapter = new TeenSafetyListAdapter(getActivity(), mResId, mEvents);
                        setListAdapter(mAdapter);
                        mAdapter.notifyDataSetChanged();

                        // The empty-state layout has its own swipe listener, so an empty list can
                        // still be pulled to reload.
                        if (mEvents.isEmpty()) {
                            mSwipeRefreshLayoutEmpty.setVisibility(View.VISIBLE);
                        } else {
                            mSwipeRefreshLayoutEmpty.setVisibility(View.GONE);
                        }

                        // Hidden in every case, including swipe loads where it was never shown.
                        mProgressBar.setVisibility(View.GONE);
                    }

                });
            }
        }

        @Override
        protected void onCancelled() {
            // Only the current task clears the marker; a task the receiver already replaced leaves
            // the newer one in place.
            if (mAsyncTask == this) {
                mAsyncTask = null;
            }
        }
    }

    public class InsuredVehicleChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dropping the marker lets refresh start a new load at once; a late response from the
            // old task fails the identity check in responseReceived.
            if (mAsyncTask != null) {
                mAsyncTask.cancel(true);
                mAsyncTask = null;
            }
            clearListView();
            refresh(false);
        }
    }
}
