/*
 * Shows one day's trips for the insured vehicle in a list, with pull-to-refresh, previous and next
 * arrows, a date picker and horizontal flings to change the day. The selected date and vehicle id
 * are read from the MyApplication singleton; setDate writes the date, clears the list, cancels any
 * running TripsTask and starts a new load. TripsTask asks PortalApi for trips from the selected
 * date to the next day and receives the answer in responseReceived. There it compares trip ids
 * with the shown list and posts list and layout updates to the main thread. Only one task runs at
 * a time, because refreshTrips starts one only while mAsyncTask is null. A local broadcast
 * received between onResume and onPause forces a reload for a newly chosen vehicle.
 */
package com.veldevan.aftermarket.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.flurry.android.FlurryAgent;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.apiclient.PortalApi;
import com.veldevan.aftermarket.apiclient.ResponseListener;
import com.veldevan.aftermarket.apiclient.ResponseMode;
import com.veldevan.aftermarket.apiclient.ServiceError;
import com.veldevan.aftermarket.apiclient.ServiceResponse;
import com.veldevan.aftermarket.app.dialogs.DatePickerFragment;
import com.veldevan.aftermarket.models.EntityList;
import com.veldevan.aftermarket.models.Trip;
import com.veldevan.aftermarket.utils.ConfigurationHelper;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class TripFragment extends ListFragment implements DatePickerFragment.Listener {
    /**
     * Fling limits in pixels and pixels per second: vertical drift over 250 cancels the gesture,
     * and horizontal travel must exceed 120 at a speed over 200.
     */
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    /**
     * The load in flight, or null; it is set by refreshTrips and cleared by responseReceived,
     * onCancelled, setDate or the vehicle receiver.
     */
    private TripsTask mAsyncTask = null;
    /**
     * Shown instead of the list when a load returns no trips, so pull-to-refresh still works on
     * the empty state.
     */
    private SwipeRefreshLayout mEmptySwipeRefreshLayout;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private View mView;
    /**
     * Trips currently backing the adapter; each response is compared with it by position and Id.
     */
    private List<Trip> mTrips;
    private TripListAdapter mAdapter;
    /**
     * Row layout handed to each new TripListAdapter.
     */
    private final int mResId;

    private ProgressBar mProgressBar;

    private GestureDetector gestureDetector;
    private View.OnTouchListener gestureListener;
    private InsuredVehicleChangedReceiver mInsuredVehicleChangedReceiver;

    private int mVehicleId;

    public TripFragment() {
        mTrips = new ArrayList<Trip>();
        mResId = R.layout.trip_list_item;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_trips, container, false);
        setHasOptionsMenu(true);
        mVehicleId = MyApplication.getInstance().getInsuredVehicleId();

        mProgressBar = (ProgressBar) mView.findViewById(com.veldevan.surabraJac.R.id.ProgressBar);
        mSwipeRefreshLayout = (SwipeRefreshLayout) mView.findViewById(com.veldevan.surabraJac.R.id.swipe_refresh_layout);
        mEmptySwipeRefreshLayout = (SwipeRefreshLayout) mView.findViewById(com.veldevan.surabraJac.R.id.swipe_refresh_layout_empty);

        mSwipeRefreshLayout.setOnRefreshListener(swipeUpListener);
        mEmptySwipeRefreshLayout.setOnRefreshListener(swipeUpListener);

        // The header is filled before any load, so the stored date shows at once and the next
        // arrow is hidden or shown to match.
        setDateText();
        mView.findViewById(R.id.date_text_view).setOnClickListener(onDateClickListener);
        mView.findViewById(R.id.previous_date).setOnClickListener(previousDateListener);
        mView.findViewById(R.id.next_date).setOnClickListener(nextDateListener);

        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Gesture detection
        gestureDetector = new GestureDetector(getActivity(), new MyGestureDetector());
        gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start; if a task is still running, refreshTrips does not start a second
        // one.
        startRefresh();

        if (ConfigurationHelper.getInstance(getActivity()).isFlurryEnabled()) {
            FlurryAgent.onPageView();// tell Flurry you’ve opened a new screen
            FlurryAgent.logEvent("Trip List Screen", true);// log a user’s action
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (ConfigurationHelper.getInstance(getActivity()).isFlurryEnabled()) {
            FlurryAgent.endTimedEvent("Trip List Screen");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only while resumed, so vehicle changes broadcast while paused are not seen
        // here; the refresh in onStart loads with the vehicle id current at that time.
        mInsuredVehicleChangedReceiver = new InsuredVehicleChangedReceiver();
        LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext())
                .registerReceiver(mInsuredVehicleChangedReceiver,
                        new IntentFilter("com.Scope.Driver.ACTION_VEHICLE_PICKER"));
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext())
                .unregisterReceiver(mInsuredVehicleChangedReceiver);
    }

    @Override
    public void onDestroyView() {
        // Cancelling lets onCancelled clear the field; a late responseReceived from this task then
        // finds it is no longer current and returns early.
        if (mAsyncTask != null) {
            mAsyncTask.cancel(true);
        }

        super.onDestroyView();
    }

    @Override
    public void onListItemClick (ListView l, View v, int position, long id) {
    }

    /**
     * FORCE_REFRESH makes the response rebuild the adapter even when the trip ids are unchanged.
     */
    public SwipeRefreshLayout.OnRefreshListener swipeUpListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshTrips(ResponseMode.FORCE_REFRESH);
        }
    };

    public View.OnClickListener previousDateListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DateTime date = MyApplication.getInstance().getSelectedDate();
            date = date.minusDays(1);
            // The floor is today's midnight minus six months: stepping to exactly that day is
            // allowed, the day before it is refused.
            if (!date.isBefore(getCurrentDate().minusMonths(6).getMillis())) {
                setDate(date);
            }
        }
    };

    public View.OnClickListener nextDateListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DateTime date = MyApplication.getInstance().getSelectedDate();
            date = date.plusDays(1);
            // Refuses any day after today's midnight, so the list never moves into the future.
            if (date.getMillis() <= getCurrentDate().getMillis()) {
                setDate(date);
            }
        }
    };

    View.OnClickListener onDateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showDatePopup();
        }
    };

    private void startRefresh() {
        mProgressBar.setVisibility(View.VISIBLE);
        // AUTO mode rebuilds the list only when the returned trip ids differ from the shown ones.
        refreshTrips(ResponseMode.AUTO);
    }

    private void showDatePopup() {
        DatePickerFragment newFragment = new DatePickerFragment();
        newFragment.show(getChildFragmentManager(), "datePicker");
    }

    @Override
    public void onDateSet(String view, int year, int monthOfYear, int dayOfMonth) {
        // Joda months run from 1, so the picker's month is shifted up by one, e.g. 0 becomes 1 for
        // January; the time is set to midnight.
        setDate(new DateTime(year, monthOfYear + 1, dayOfMonth, 0, 0));
    }

    private void refreshList(){
        // A fresh adapter wraps mTrips itself, so later changes to that list appear in the rows.
        mAdapter = new TripListAdapter(getActivity(), mResId, mTrips);
        mAdapter.notifyDataSetChanged();
        setListAdapter(mAdapter);
    }

    /**
     * The date is stored first so setDateText and the new task read it; the old task is cancelled
     * and its field nulled, otherwise refreshTrips would skip starting the new load.
     */
    private void setDate(DateTime date) {
        MyApplication.getInstance().setSelectedDate(date);
        clearListView();
        if (mAsyncTask != null) {
            mAsyncTask.cancel(true);
            mAsyncTask = null;
        }
        startRefresh();
    }

    private void refreshTrips(ResponseMode mode) {
        setDateText();
        // Calls made while a task is running are dropped, not queued.
        if (mAsyncTask == null) {
            mAsyncTask = new TripsTask();
            mAsyncTask.execute(mode);
        }
    }

    private DateTime getCurrentDate() {
        // Strip out time portion
        return DateTime.now().withTimeAtStartOfDay();
    }

    /**
     * Clear all trips and reset list
     */
    private void clearListView() {
    	mEmptySwipeRefreshLayout.setVisibility(View.GONE);

    	// ArrayAdapter.clear empties the list it wraps, which is mTrips; a fresh list then makes
    	// the next response compare against zero trips. When no adapter exists yet, mTrips has
    	// never been replaced and is still the empty list from the constructor.
    	if (mAdapter != null) {
            mAdapter.clear();
            mTrips = new ArrayList<Trip>();
    	}
    }

    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true on down is what lets GestureDetector go on to report the fling.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Any exception in the handling is swallowed, and the fling always returns false.
            try {
                // Identify currently selected date
                DateTime currentDate = MyApplication.getInstance().getSelectedDate();
                // More than 250 px of vertical movement is treated as a scroll, not a day change.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
                    return false;
                }
                // For example, a finger moving from x 400 to x 250 travels 150 (over 120) and at a
                // velocity of -600 (absolute value over 200) selects the next day.
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // Right to left swipe navigates to the next date
                    DateTime nextDate = currentDate.plusDays(1);
                    // Make sure that we did not swipe into the future
                    if (nextDate.getMillis() <= getCurrentDate().getMillis()) {
                        setDate(nextDate);
                    }
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // Left to right swipe navigates to the previous date
                    DateTime previousDate = currentDate.minusDays(1);
                    // Make sure that we did not swipe more than 6 months into the past
                    if (!previousDate.isBefore(getCurrentDate().minusMonths(6).getMillis())) {
                        setDate(previousDate);
                    }
                }
            } catch (Exception e) {
            }
            return false;
        }
    }

    public class InsuredVehicleChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            // The stored id is read from MyApplication; the task reads it there again.
            mVehicleId = MyApplication.getInstance().getInsuredVehicleId();

            // The old vehicle's trips are cleared and any running task is cancelled before the
            // forced reload.
            clearListView();
            if (mAsyncTask != null) {
                mAsyncTask.cancel(true);
                mAsyncTask = null;
            }
            refreshTrips(ResponseMode.FORCE_REFRESH);
        }
    }

    /**
     * Loads one day of trips in the background and applies the result on the main thread.
     */
    public class TripsTask extends AsyncTask<ResponseMode, Void, Void> implements ResponseListener {

        ResponseMode responseMode;

        @Override
        protected void onPreExecute() {
            mEmptySwipeRefreshLayout.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(ResponseMode... modes) {
        	// Kept so the posted UI update can tell a forced refresh from an automatic one.
        	responseMode = modes[0];

            int vehicleId = MyApplication.getInstance().getInsuredVehicleId();
        	DateTime date = MyApplication.getInstance().getSelectedDate();
            DateTime nextDate = date.plusDays(1);
            PortalApi api = new PortalApi();
            // The result comes back through responseReceived on this listener; that method posts
            // all view work to the main thread, so it does not depend on which thread calls it.
            api.getTripsWithEvents(vehicleId, date, nextDate, responseMode, this);

            return null;
        }

        @Override
        public void responseReceived(ServiceResponse response) {
            // A response from a task that has since been replaced is dropped. Otherwise the field
            // is cleared first, even if the fragment has since detached, so later refreshes are
            // not blocked by a finished task.
            if (mAsyncTask != this)
                return;
            mAsyncTask = null;

            if (getActivity() == null) {
            	// no longer relevant
            	return;
            }

            final List<Trip> returnTrips;
            if (response.isSuccess()) {
                EntityList trips = (EntityList)response.result;
                if (trips != null && trips.Data != null)
                	returnTrips = Trip.filterTrips((Trip[])trips.Data);
                else
                	returnTrips = new ArrayList<Trip> ();
            } else {
                // On error, MainActivity handles the service error itself and any other host shows
                // a short toast; the list is then treated as empty.
                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
    	            activity.runOnUiThread(new Runnable() {
    	                public void run() {
                            FragmentActivity activity = getActivity();
    	                    if (activity != null) {
                                if (activity instanceof MainActivity) {
                                    ((MainActivity)getActivity()).handleServiceError(response.error);
                                } else {
                                    Toast.makeText(activity, ServiceError.getErrorMessage(response.error), Toast.LENGTH_SHORT).show();
                                }
    	                    }
    	                }
    	            });
                }

                returnTrips = new ArrayList<Trip>();
            }

            // Equal sizes fall back to a check by position, e.g. old ids 5,7 against new ids 5,9
            // differ at index 1 and mark the list changed.
            boolean tripsChanged = (mTrips.size() == returnTrips.size()) ? false : true;

            if (!tripsChanged) {
                for (int idxReturnTrips = 0; idxReturnTrips < returnTrips.size(); ++idxReturnTrips) {
                    if (mTrips.get(idxReturnTrips).Id != returnTrips.get(idxReturnTrips).Id) {
                        tripsChanged = true;
                        break;
                    }
                }
            }

            final boolean finalTripsChanged = tripsChanged;

            // View changes must run on the main thread, whatever thread delivered the response.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    if (getActivity() == null) {
                        return;
                    }

                    // FORCE_REFRESH always replaces the list; AUTO replaces it only when ids
                    // changed, which keeps the scroll position when nothing changed.
                    if (responseMode == ResponseMode.FORCE_REFRESH || finalTripsChanged) {
            	        mTrips = returnTrips;
                        refreshList();
                    }

                    // The empty layout is chosen from the returned trips, also on error, where the
                    // list is empty.
                    if (returnTrips.isEmpty()) {
                    	// show the empty layout
                		mEmptySwipeRefreshLayout.setVisibility(View.VISIBLE);
                    } else {
                    	// hide the empty layout
                    	mEmptySwipeRefreshLayout.setVisibility(View.GONE);
                    }

                    // Both refresh spinners are stopped, since either layout could have started
                    // the pull.
                    mSwipeRefreshLayout.setRefreshing(false);
                    mEmptySwipeRefreshLayout.setRefreshing(false);

                    mProgressBar.setVisibility(View.GONE);
                }
            });
        }

        @Override
        protected void onCancelled() {
            // Only the current task clears the field, so a cancelled task cannot null out a
            // replacement that setDate already started.
            if (mAsyncTask == this) mAsyncTask = null;
        }
    }

    /* Show the selected date in long format */
    private void setDateText() {
        TextView dateTextView = ((TextView)mView.findViewById(R.id.date_text_view));
        String dateText;
        DateTime date = MyApplication.getInstance().getSelectedDate();
        dateText = date.toString(DateTimeFormat.longDate());
        dateTextView.setText(dateText );

        // The next arrow is hidden on today or later, matching the limit in nextDateListener and
        // the fling handler.
        if (date.isBefore(getCurrentDate())) {
            mView.findViewById(R.id.next_date).setVisibility(View.VISIBLE);
        } else {
            mView.findViewById(R.id.next_date).setVisibility(View.GONE);
        }
    }
}
