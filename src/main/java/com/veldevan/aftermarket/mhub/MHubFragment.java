/*
 * Shows the finished trips stored in the local database in a list, and deletes local trips that a
 * remote portal already holds. A background task can start from resume, a swipe, two local
 * broadcasts or a repeating one-minute timer. When the refresh is forced, it reads the insured
 * vehicles and groups each vehicle's delivered or failed trips by start day. It then asks the
 * portal for each day's trips and deletes the local trips whose time range overlaps a remote trip.
 * A new task starts only while the task field is empty, and finalizing or cancelling empties it;
 * receivers and the timer run between resume and pause.
 */
package com.veldevan.aftermarket.mhub;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.daimajia.swipe.util.Attributes;
import com.flurry.android.FlurryAgent;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.apiclient.PortalApi;
import com.veldevan.aftermarket.apiclient.ResponseListener;
import com.veldevan.aftermarket.apiclient.ServiceResponse;
import com.veldevan.aftermarket.app.MyApplication;
import com.veldevan.aftermarket.dal.InsuredVehicleTable;
import com.veldevan.aftermarket.models.EntityList;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.mhub.dal.DatabaseHelper;
import com.veldevan.mhub.enums.EventStatus;
import com.veldevan.mhub.models.Trip;
import com.veldevan.portalapiclient.models.InsuredVehicle;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class MHubFragment extends Fragment {
    private static final String TAG = MHubFragment.class.getSimpleName();
    /**
     * Argument key read in onCreateView; when the fragment has no arguments at all, joining
     * defaults to allowed.
     */
    public static final String TRIP_JOINING_ALLOWED = "TRIP_JOINING_ALLOWED";
    private ListView mListView;
    private TripListViewAdapter mTripListViewAdapter;
    private ProgressBar mProgressBar;
    private ReloadListViewTask mLoadTripsTask;
    private DatabaseHelper mDatabaseHelper = null;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SwipeRefreshLayout mEmptySwipeRefreshLayout;
    private List<Trip> mTrips;
    /**
     * Preference key holding the wall-clock time, in milliseconds, of the last finalized forced
     * refresh; doInBackground forces a refresh once three minutes have passed since it.
     */
    private static final String LAST_REQUEST_TIME = "com.veldevan.lastRequestTime";
    /**
     * Posts the periodic reload task; onResume schedules it and onPause removes it.
     */
    private Handler handler = new Handler();
    private Boolean tripJoiningAllowed;

    /**
     * Reloads the list of trips when a trip start/stop broadcast arrives
     */
    private BroadcastReceiver tripStartsStopsBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a false or absent extra triggers the non-forced reload; a broadcast carrying
            // true is ignored here.
            boolean isReOpenDb = intent.getBooleanExtra("com.veldevan.android.START_STOP_KEY", false);
            if (!isReOpenDb) {
                reloadTrips(false);
            }
        }
    };

    /**
     * Forces a reload of the trips when a list item reload broadcast arrives
     */
    private BroadcastReceiver reloadListViewBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "EventGeocodingTask update");
            // Forced, so the portal is queried even if the last request was under three minutes
            // ago.
            reloadTrips(true);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mhub, container, false);

        mListView = (ListView) view.findViewById(R.id.tripsListView);
        // The progress bar and both refresh layouts are found through another package's resource
        // class, though they are looked up in this fragment's inflated view.
        mProgressBar = (ProgressBar) view.findViewById(com.veldevan.surabraJac.R.id.ProgressBar);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(com.veldevan.surabraJac.R.id.swipe_refresh_layout);
        mEmptySwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(com.veldevan.surabraJac.R.id.swipe_refresh_layout_empty);

        mSwipeRefreshLayout.setOnRefreshListener(swipeUpListener);
        // Both layouts share one listener, so pulling either the list or the empty view starts a
        // forced reload.
        mEmptySwipeRefreshLayout.setOnRefreshListener(swipeUpListener);

        // The list shows the empty layout when the adapter has no rows, which keeps
        // pull-to-refresh usable when there are no trips.
        mListView.setEmptyView(mEmptySwipeRefreshLayout);

        // The helper outlives view recreation; it is fetched only when absent and released in
        // onDestroy, so a new view does not acquire it a second time.
        if (mDatabaseHelper == null) {
            mDatabaseHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
        }

        // The root view must be focusable in touch mode and hold focus, or the key listener below
        // receives no back key events.
        view.setFocusableInTouchMode(true);

        view.requestFocus();

        view.setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                // Back first leaves the adapter's join mode and consumes the event; returning
                // false otherwise lets the back press go on as usual.
                if( keyCode == KeyEvent.KEYCODE_BACK )
                {
                    if (mTripListViewAdapter != null && mTripListViewAdapter.joinModeEnabled) {
                        mTripListViewAdapter.exitJoinMode();
                        return true;
                    }
                }

                return false;
            }
        } );

        Bundle args = getArguments();
        // getBoolean returns false when the key is missing, so arguments passed without this key
        // turn joining off.
        if (args != null) {
            tripJoiningAllowed = args.getBoolean(TRIP_JOINING_ALLOWED);
        } else {
            tripJoiningAllowed = true;
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(tripStartsStopsBroadcast,
                    new IntentFilter("com.veldevan.android.START_STOP_INTENT_KEY"));
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(reloadListViewBroadcast,
                    new IntentFilter("com.veldevan.android.RELOAD_LIST_ITEM_INTENT_KEY"));
        }

        // The first periodic reload comes one minute after resume; each run then reschedules
        // itself.
        handler.postDelayed(periodicTripReloadTask, 60000L);

        // Non-forced, so the portal is queried only if the stored request time is at least three
        // minutes old.
        reloadTrips(false);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(tripStartsStopsBroadcast);
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(reloadListViewBroadcast);
        }

        // Stops the periodic chain; a task that is already running is left alone here and is
        // cancelled in onStop.
        handler.removeCallbacks(periodicTripReloadTask);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mDatabaseHelper != null) {
            // Releases the helper acquired in onCreateView, and clearing the field lets a running
            // task see that it is gone.
            OpenHelperManager.releaseHelper();
            mDatabaseHelper = null;
        }

        if (mTripListViewAdapter != null) {
            mTripListViewAdapter.releaseAdapter();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (ConfigurationHelper.getInstance(getActivity()).isFlurryEnabled()) {
            FlurryAgent.onPageView();
            FlurryAgent.logEvent("Unsent Trip List Screen", true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mLoadTripsTask != null) {
            // Cancelling leads to onCancelled, which clears the task field so a later reloadTrips
            // can start again.
            mLoadTripsTask.cancel(true);
        }

        if (ConfigurationHelper.getInstance(getActivity()).isFlurryEnabled()) {
            FlurryAgent.endTimedEvent("Unsent Trip List Screen");
        }
    }

    /**
     * A request made while a task is held is dropped, forceRefresh flag included; the running task
     * decides for itself whether to force.
     */
    private void reloadTrips(boolean forceRefresh) {
        if (mLoadTripsTask == null) {
            mLoadTripsTask = new ReloadListViewTask(forceRefresh);
            mLoadTripsTask.execute();
        }
    }

    /**
     * Counts portal requests and responses. When no request is sent, the background step finalizes
     * the list itself; otherwise whichever comes last of the end of sending and the response that
     * brings both counts level does it.
     */
    private class ReloadListViewTask extends AsyncTask<Void, Void, Void> {

        /**
         * May be switched on inside doInBackground; finalizeRefresh reads the final value to
         * decide whether to store the request time and replace the list.
         */
        boolean forceRefresh;
        /**
         * Guarded by the task's monitor, since the background loop increments requestsSent while
         * portal callbacks increment responsesReceived.
         */
        private int requestsSent;
        private int responsesReceived;
        /**
         * Set once the loop has issued all requests. Example: request 1 is sent and its response
         * arrives early, giving 1 of 1, but the flag is false so nothing is finalized; request 2
         * follows, markAllRequestsSent sees 1 of 2, and the second response finalizes at 2 of 2.
         */
        private boolean allRequestsSent;

        ReloadListViewTask(Boolean forceRefresh) {
            this.forceRefresh = forceRefresh;
            requestsSent = 0;
            responsesReceived = 0;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mSwipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    mSwipeRefreshLayout.setRefreshing(true);
                }
            });
        }

        @Override
        protected Void doInBackground(Void... params) {

            if(null != mDatabaseHelper) {
                long lastRequestTime = PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong(LAST_REQUEST_TIME, 0);

                // Example: a stored time of 100000 ms and a current time of 290000 ms differ by
                // 190000, which is at least 180000 (three minutes), so the refresh is forced; a
                // missing preference reads as 0, so the first run forces.
                if (DateTime.now().getMillis() - lastRequestTime >= 180000L) {
                    forceRefresh = true;
                }

                if (forceRefresh) {
                    InsuredVehicleTable table = new InsuredVehicleTable(MyApplication.getInstance());
                    InsuredVehicle[] insuredVehicles = table.getAll();
                    // The table is disposed before the loop, which only uses the returned array.
                    table.dispose();
                    for (InsuredVehicle vehicle : insuredVehicles) {

                        List<Trip> allTripsForVehicle = mDatabaseHelper.getAllFinishedTripsRecorderWithSerialNumber(
                                vehicle.getUnitSerialNumber());

                        // 0 marks that no day has been seen yet, because Joda's day of year starts
                        // at 1; the day value ignores the year.
                        int dayOfTheYear = 0;
                        ArrayList<Trip> dayTrips = new ArrayList<>();
                        for (Trip trip : allTripsForVehicle) {
                            // A trip whose status check reports a change is saved before the
                            // status filter below reads it.
                            if (trip.checkTripStatus()) {
                                mDatabaseHelper.updateTrip(trip);
                            }

                            if (dayOfTheYear == 0) {
                                dayOfTheYear = trip.startTime.getDayOfYear();
                            }

                            // The position is used only to spot the last trip, where the final
                            // day's group is sent.
                            int pos = allTripsForVehicle.indexOf(trip);

                            // A change of day sends the previous day's group first, so each
                            // request covers one day. Example: trips on days 40, 40, 41 send one
                            // request for the two day-40 trips when the third trip is reached, and
                            // one for day 41 at the end.
                            if (trip.startTime.getDayOfYear() != dayOfTheYear) {
                                checkRemoteTrips(dayTrips, vehicle);
                                dayTrips = new ArrayList<>();
                                dayOfTheYear = trip.startTime.getDayOfYear();
                            }

                            // Only delivered or failed trips enter a group; other trips still
                            // drive the day changes.
                            if (trip.status == EventStatus.DELIVERED || trip.status == EventStatus.FAILED_TO_SEND) {
                                dayTrips.add(trip);
                            }

                            if (pos == allTripsForVehicle.size() - 1) {
                                checkRemoteTrips(dayTrips, vehicle);
                            }
                        }
                    }
                }

                // No request went out, or every response has already arrived, so the list is
                // finalized now from local data. The return skips the null finalize below.
                if (markAllRequestsSent()) {
                    final Activity activity = getActivity();
                    // Read before posting, so the UI-thread runnable only hands the list to the
                    // adapter.
                    final List<Trip> trips = mDatabaseHelper.getAllFinishedTrips();
                    if (activity != null) {
                        if (!activity.isFinishing()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    finalizeRefresh(trips);
                                }
                            });
                            return null;
                        }
                    }
                }
            }
            // Reached without a helper, with responses still outstanding, or when the activity is
            // missing or finishing. With no request out, a null finalize stops the spinners and
            // frees the task field; with requests out, the last counted response finalizes.
            if (requestsSent <= 0) {
                final Activity activity = getActivity();
                if (activity != null) {
                    if (!activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finalizeRefresh(null);
                            }
                        });
                    }
                }
            }
            return null;
        }

        /**
         * Sends one portal request per day group, keyed by the first trip's start time and the
         * vehicle's unit id; an empty group sends nothing and is not counted.
         */
        private void checkRemoteTrips(final ArrayList<Trip> dayTrips, InsuredVehicle vehicle) {
            if (dayTrips.size() > 0) {
                synchronized (this) {
                    // Counted before the call is made, so an immediate response cannot find the
                    // counts level too early.
                    requestsSent++;
                }

                new PortalApi().getLightTrips(dayTrips.get(0).startTime, vehicle.getPolicyVehicleUnitId(), new ResponseListener() {
                    @Override
                    public void responseReceived(ServiceResponse response) {

                        // When the helper has been cleared, the response is neither processed nor
                        // counted.
                        if (mDatabaseHelper != null) {
                            if (response.isSuccess()) {
                                EntityList entityList = (EntityList) response.result;
                                ArrayList<com.veldevan.aftermarket.models.Trip> trips;
                                // A null result or a null data array counts as no remote trips for
                                // that day.
                                if (entityList != null && entityList.Data != null) {
                                    trips = com.veldevan.aftermarket.models.Trip.filterTrips((com.veldevan.aftermarket.models.Trip[]) entityList.Data);
                                } else {
                                    trips = new ArrayList<>();
                                }

                                if (trips.size() > 0) {
                                    for (com.veldevan.aftermarket.models.Trip remoteTrip : trips) {

                                        for (Trip localTrip : dayTrips) {
                                            // The first local trip overlapping this remote trip is
                                            // deleted from the database and from the group, and
                                            // the scan moves on to the next remote trip.
                                            if (localTrip.overlapsWithTimeRange(remoteTrip.StartLocalTimestamp, remoteTrip.EndLocalTimestamp)) {
                                                mDatabaseHelper.deleteTrip(localTrip);
                                                dayTrips.remove(localTrip);
                                                Log.i(TAG, "trip is available in logbook");
                                                break;
                                            }
                                            // Each non-overlapping local trip passed over is aged,
                                            // once per remote trip it is compared against.
                                            checkLastUpdateState(localTrip);
                                        }
                                    }
                                } else {
                                    // With no remote trips for the day, every local trip in the
                                    // group is aged.
                                    for (Trip localTrip : dayTrips) {
                                        checkLastUpdateState(localTrip);
                                    }
                                }
                            }

                            // The last outstanding response reloads from the database, which by
                            // now lacks the deleted trips. Failed responses are counted too, so the
                            // counts can still become level.
                            if (countResponse()) {
                                final List<Trip> trips = mDatabaseHelper.getAllFinishedTrips();
                                Activity activity = getActivity();

                                if (activity != null) {
                                    if (!activity.isFinishing()) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                finalizeRefresh(trips);
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }

        /**
         * Called once, after the loop; true means no response is outstanding, including the
         * zero-request case where 0 equals 0.
         */
        private synchronized boolean markAllRequestsSent() {
            allRequestsSent = true;
            return requestsSent == responsesReceived;
        }

        /**
         * Example: with two requests sent, the first response gives 1 of 2 and returns false; the
         * second gives 2 of 2 and returns true, but only if markAllRequestsSent has already run.
         */
        private synchronized boolean countResponse() {
            responsesReceived++;
            return allRequestsSent && requestsSent == responsesReceived;
        }

        /**
         * Ages a trip the portal does not hold. The first check stamps the current time; a check
         * more than four hours after that stamp marks the trip and its events as failed to send; a
         * stamp within four hours leaves it unchanged.
         */
        private void checkLastUpdateState(Trip tripToCheck) {
            if (tripToCheck.lastStatusUpdate == null) {
                tripToCheck.lastStatusUpdate = DateTime.now();
                mDatabaseHelper.updateTrip(tripToCheck);
            } else if (tripToCheck.lastStatusUpdate.isBefore(DateTime.now()
                    .minusHours(4).getMillis())) {
                mDatabaseHelper.updateSingleTripEventStatus(tripToCheck, EventStatus.FAILED_TO_SEND);
                tripToCheck.setStatus(EventStatus.FAILED_TO_SEND);
                mDatabaseHelper.updateTrip(tripToCheck);
            }
        }

        /**
         * Runs on the UI thread. A null list only stops both spinners and frees the task field. A
         * real list replaces the shown data when forced or when its size changed, so a non-forced
         * reload with the same count keeps the current list.
         */
        private void finalizeRefresh(List<Trip> trips) {
            if (trips != null) {
                if (forceRefresh && getActivity() != null) {
                    // Storing the time only for forced refreshes restarts the three-minute window
                    // checked in doInBackground.
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putLong(LAST_REQUEST_TIME, DateTime.now().getMillis()).apply();
                }

                if (forceRefresh || mTrips == null || mTrips.size() != trips.size()) {
                    mTrips = trips;
                    if (mTripListViewAdapter == null) {
                        // The adapter is built from the first list and reused afterwards through
                        // updateTrips.
                        mTripListViewAdapter = new TripListViewAdapter(getActivity(), mTrips, mDatabaseHelper, tripJoiningAllowed);
                        mTripListViewAdapter.setHandler(mTripListViewListener);
                        mTripListViewAdapter.setMode(Attributes.Mode.Single);
                        mListView.setAdapter(mTripListViewAdapter);
                    } else {
                        mTripListViewAdapter.updateTrips(mTrips);
                    }

                    // An empty result is announced to other local receivers.
                    if (mTrips.isEmpty() && getActivity() != null) {
                        Intent intent = new Intent("com.veldevan.android.ACTION_NO_TRIPS");
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                    }
                }
            }

            // Clearing the field lets the next reloadTrips start a new task.
            mLoadTripsTask = null;

            mSwipeRefreshLayout.setRefreshing(false);
            mEmptySwipeRefreshLayout.setRefreshing(false);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mLoadTripsTask = null;
        }
    }

    /**
     * Shows the progress bar while joining or deleting trips and hides it when they end; the other
     * callbacks only defer to the base listener.
     */
    TripListViewListener mTripListViewListener = new TripListViewListener() {

        @Override
        public void onJoiningStart() {
            super.onJoiningStart();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onJoiningEnd() {
            super.onJoiningEnd();
            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onSendAllButtonClick() {
            super.onSendAllButtonClick();
        }

        @Override
        public void onSendSingleTripClick(Trip trip) {
            super.onSendSingleTripClick(trip);
        }

        @Override
        public void onTripDeleteStart() {
            super.onTripDeleteStart();
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onTripDeleteEnd() {
            super.onTripDeleteEnd();
            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onLongClick(Trip trip) {
            super.onLongClick(trip);
        }
    };

    /**
     * Pull-to-refresh always forces a portal query.
     */
    public SwipeRefreshLayout.OnRefreshListener swipeUpListener = new  SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            reloadTrips(true);
        }
    };

    private Runnable periodicTripReloadTask = new Runnable() {
        @Override
        public void run() {
            // Rescheduled before reloading, so the chain goes on every minute until onPause
            // removes it, even when a reload is skipped because a task is still held.
            handler.postDelayed(periodicTripReloadTask, 60000L);
            Log.i(TAG, "Periodic Trip Reload");
            reloadTrips(true);
        }
    };
}
