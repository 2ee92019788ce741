/*
 * Shows the trips of the selected insured vehicle for one selected day, and lets the user change
 * that day by arrow buttons, a date picker dialog or a horizontal fling. The selected day and
 * vehicle are kept in MyApplication, not in the fragment. Every day change goes through setDate,
 * and every load goes through refreshTrips, which runs at most one TripsTask at a time. The task
 * hands the API a one-day window and gets the result back through responseReceived. That method
 * compares the new trips with mTrips and redraws the list and the normal, empty or blocking layout
 * on the main looper.
 */
package com.veldevan.aftermarket.app.aca;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.flurry.android.FlurryAgent;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.apiclient.PortalApi;
import com.veldevan.aftermarket.apiclient.ResponseListener;
import com.veldevan.aftermarket.apiclient.ResponseMode;
import com.veldevan.aftermarket.apiclient.ServiceResponse;
import com.veldevan.aftermarket.app.CustomTransitionActionBarActivity;
import com.veldevan.aftermarket.app.MainActivity;
import com.veldevan.aftermarket.app.MyApplication;
import com.veldevan.aftermarket.app.TripListAdapter;
import com.veldevan.aftermarket.app.dialogs.DatePickerFragment;
import com.veldevan.aftermarket.models.EntityList;
import com.veldevan.aftermarket.models.Trip;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.portalapiclient.models.InsuredVehicle;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class ACATripFragment extends ListFragment implements DatePickerDialog.OnDateSetListener {
    /**
     * Row layout passed to every new TripListAdapter that refreshList creates.
     */
    private final int mResId = R.layout.trip_list_item;
    private TripListAdapter mAdapter;
    /**
     * The one running load, or null. refreshTrips starts a task only while this is null, and every
     * cancel path sets it back to null.
     */
    private TripsTask mAsyncTask = null;
    private List<Trip> mTrips = new ArrayList<>();
    private int mVehicleId;
    private ProgressBar mProgressBar;
    private InsuredVehicleChangedReceiver mInsuredVehicleChangedReceiver;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SwipeRefreshLayout mEmptySwipeRefreshLayout;
    private SwipeRefreshLayout mBlockingSwipeRefreshLayout;
    private LinearLayout blockingView;
    private TextView blockingTextView;
    private View mView;

    /**
     * A pull on any of the three refresh layouts forces a reload, so the list is rebuilt even if
     * the trip ids have not changed.
     */
    public SwipeRefreshLayout.OnRefreshListener swipeUpListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshTrips(ResponseMode.FORCE_REFRESH);
        }
    };

    public View.OnClickListener previousDateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Steps back one day. The move is accepted only if the result is not earlier than the
            // start of today minus six months, so the day exactly six months back is still
            // allowed.
            DateTime newTrip = MyApplication.getInstance().getSelectedDate().minusDays(1);
            if (!newTrip.isBefore(getCurrentDate().minusMonths(6).getMillis())) {
                setDate(newTrip);
            }
        }
    };

    public View.OnClickListener nextDateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Steps forward one day only while the result is at or before the start of today. For
            // example, from yesterday's midnight it moves to today's midnight, but from today it
            // does nothing.
            DateTime newTrip = MyApplication.getInstance().getSelectedDate().plusDays(1);
            if (newTrip.getMillis() <= getCurrentDate().getMillis()) {
                setDate(newTrip);
            }
        }
    };

    View.OnClickListener onDateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showDatePopup();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each findViewById below assumes that this layout contains the view; the casts and
        // listener calls that follow depend on it.
        mView = inflater.inflate(R.layout.fragment_aca_trip, container, false);
        setHasOptionsMenu(true);
        blockingView = (LinearLayout) mView.findViewById(R.id.blocking_screen);
        blockingTextView = (TextView) mView.findViewById(R.id.blocking_textView);
        mVehicleId = MyApplication.getInstance().getInsuredVehicleId();
        mProgressBar = (ProgressBar) mView.findViewById(com.veldevan.surabraJac.R.id.ProgressBar);
        mSwipeRefreshLayout = (SwipeRefreshLayout) mView.findViewById(com.veldevan.surabraJac.R.id.swipe_refresh_layout);
        mEmptySwipeRefreshLayout = (SwipeRefreshLayout) mView.findViewById(com.veldevan.surabraJac.R.id.swipe_refresh_layout_empty);
        mBlockingSwipeRefreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.swipe_refresh_layout_blocking);

        mSwipeRefreshLayout.setOnRefreshListener(swipeUpListener);
        mEmptySwipeRefreshLayout.setOnRefreshListener(swipeUpListener);
        mBlockingSwipeRefreshLayout.setOnRefreshListener(swipeUpListener);

        // Sets the first layout visibility before any data arrives, so an unactivated vehicle
        // shows the blocking screen at once.
        blockingScreenCheck(false);
        setDateText();

        mView.findViewById(R.id.date_text_view).setOnClickListener(onDateClickListener);
        mView.findViewById(R.id.previous_date).setOnClickListener(previousDateListener);
        mView.findViewById(R.id.next_date).setOnClickListener(nextDateListener);

        return mView;
    }

    private GestureDetector gestureDetector;
    private View.OnTouchListener gestureListener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        gestureDetector = new GestureDetector(getActivity(), new MyGestureDetector());
        gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };

        // The same listener is put on both the list and the root view, so a fling anywhere on the
        // screen changes the day.
        getListView().setOnTouchListener(gestureListener);
        mView.setOnTouchListener(gestureListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loads on every start in AUTO mode. Unless a forced reload comes later, the list is
        // redrawn only if the trip ids differ.
        startRefresh();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (ConfigurationHelper.getInstance(getActivity()).isFlurryEnabled()) {
            // Closes the timed event that onResume opens with the same name.
            FlurryAgent.endTimedEvent("Trip List Screen");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        mInsuredVehicleChangedReceiver = new InsuredVehicleChangedReceiver();
        // Registered here and unregistered in onPause, so vehicle changes are only handled while
        // the fragment is resumed.
        LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext()).registerReceiver(mInsuredVehicleChangedReceiver, new IntentFilter("com.Scope.Driver.ACTION_VEHICLE_PICKER"));

        if (ConfigurationHelper.getInstance(getActivity()).isFlurryEnabled()) {
            FlurryAgent.onPageView();
            FlurryAgent.logEvent("Trip List Screen", true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext()).unregisterReceiver(mInsuredVehicleChangedReceiver);
    }

    @Override
    public void onDestroyView() {
        // A cancelled task clears mAsyncTask in onCancelled, so any late response it delivers
        // fails the check in responseReceived and is dropped.
        if (mAsyncTask != null) mAsyncTask.cancel(true);
        super.onDestroyView();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
        // DatePicker months start at 0 and Joda months start at 1. A picked month of 0 becomes
        // January (1), at midnight.
        setDate(new DateTime(year, month + 1, day, 0, 0));
    }

    private void startRefresh() {
        // The progress bar shown here is hidden only by the runnable that responseReceived posts.
        mProgressBar.setVisibility(View.VISIBLE);
        refreshTrips(ResponseMode.AUTO);
    }

    private void blockingScreenCheck(boolean isEmptyState) {
        // The host activity must be a MainActivity. When no vehicle is selected, the blocking
        // branch is skipped.
        InsuredVehicle insuredVehicle = ((MainActivity) getActivity()).selectedVehicle;
        if (insuredVehicle != null && insuredVehicle.getUnitActivationDate() == null) {
            mEmptySwipeRefreshLayout.setVisibility(View.GONE);
            mSwipeRefreshLayout.setVisibility(View.GONE);
            mBlockingSwipeRefreshLayout.setVisibility(View.VISIBLE);
            blockingView.setVisibility(View.VISIBLE);
            String initialBlockingString = getResources().getString(R.string.blocking_screen_part1);
            String secondBlockingString = getResources().getString(R.string.blocking_screen_part2);

            // Joins the two parts with one space. The link styles below cover only the second
            // part, from part1.length()+1 to the end. With a 10-character first part they start at
            // index 11. Bold covers the whole string.
            SpannableString spannableString = new SpannableString(initialBlockingString + " " + secondBlockingString);
            ForegroundColorSpan fcs = new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.url_text_color));
            UnderlineSpan us = new UnderlineSpan();
            StyleSpan sb = new StyleSpan(Typeface.BOLD);

            ClickableSpan cs = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // The host activity must also be a CustomTransitionActionBarActivity for this
                    // cast.
                    Intent intent = new Intent(getActivity(), ACAInstallationTutorialActivity.class);
                    ((CustomTransitionActionBarActivity) getActivity()).startActivityWithAnimation(intent);
                }
            };

            // A ClickableSpan receives taps only when the TextView uses a link movement method.
            blockingTextView.setMovementMethod(LinkMovementMethod.getInstance());
            spannableString.setSpan(cs, initialBlockingString.length() + 1, spannableString.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(fcs, initialBlockingString.length() + 1, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(us, initialBlockingString.length() + 1, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(sb, 0, spannableString.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);

            blockingTextView.setText(spannableString, TextView.BufferType.SPANNABLE);
        } else if (isEmptyState){
            // Chosen after a load that returns no trips, for a vehicle that is already activated.
            mEmptySwipeRefreshLayout.setVisibility(View.VISIBLE);
            mBlockingSwipeRefreshLayout.setVisibility(View.GONE);
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.setVisibility(View.GONE);
            blockingView.setVisibility(View.GONE);
        } else {
            blockingView.setVisibility(View.GONE);
            mEmptySwipeRefreshLayout.setVisibility(View.GONE);
            mBlockingSwipeRefreshLayout.setVisibility(View.GONE);
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    private void showDatePopup() {
        DatePickerFragment newFragment = new DatePickerFragment();
        // The dialog reports the picked day back through onDateSet.
        newFragment.show(getChildFragmentManager(), "datePicker");
    }

    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                DateTime newTrip = MyApplication.getInstance().getSelectedDate();
                // Rejects flings that drift more than 250 px vertically, so a vertical scroll is
                // not read as a day change.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;
                // right to left swipe
                if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // A right-to-left fling needs more than 120 px of travel and more than 200
                    // px/s of horizontal speed. It then moves to the next day, with the same upper
                    // limit as the next button. For example, going from x=400 to x=200 is 200 px
                    // and qualifies.
                    newTrip = newTrip.plusDays(1);
                    if (newTrip.getMillis() <= getCurrentDate().getMillis()) {
                        setDate(newTrip);
                    }
                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    // A left-to-right fling moves back a day, with the same six-month limit as the
                    // previous button.
                    newTrip = newTrip.minusDays(1);
                    if (!newTrip.isBefore(getCurrentDate().minusMonths(6).getMillis())) {
                        setDate(newTrip);
                    }
                }
            } catch (Exception e) {
            }
            // Every path returns false, so a fling is never reported as consumed.
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true makes the touch listener report the down event as handled, so the
            // view keeps sending the rest of the gesture to the detector.
            return true;
        }
    }

    public class InsuredVehicleChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads the stored vehicle id. The task itself reads the id from MyApplication when
            // it runs.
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

    private void refreshList() {
        // Builds a new adapter over the current mTrips each time, instead of updating the old
        // adapter.
        mAdapter = new TripListAdapter(getActivity(), mResId, mTrips);
        mAdapter.notifyDataSetChanged();
        setListAdapter(mAdapter);
    }

    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;

    private void setDate(DateTime dateTime) {
        // The day must be stored before the refresh, because doInBackground reads the day from
        // MyApplication and not from a parameter.
        MyApplication.getInstance().setSelectedDate(dateTime);
        clearListView();
        // Drops the old task first, because refreshTrips would otherwise see a running task and
        // skip the new day's load.
        if (mAsyncTask != null) {
            mAsyncTask.cancel(true);
            mAsyncTask = null;
        }

        startRefresh();
    }

    public class TripsTask extends AsyncTask<ResponseMode, Void, Void> implements ResponseListener {
        ResponseMode responseMode;

        @Override
        protected void onPreExecute() {
            // Hides the empty and blocking layouts while the load is in progress. The runnable in
            // responseReceived picks the final layout.
            mEmptySwipeRefreshLayout.setVisibility(View.GONE);
            mBlockingSwipeRefreshLayout.setVisibility(View.GONE);
        }

        @Override
        protected Void doInBackground(ResponseMode... react) {
            // Saved so that responseReceived can tell a forced reload from an AUTO one.
            responseMode = react[0];
            int vehicleId = MyApplication.getInstance().getInsuredVehicleId();
            DateTime startDate = MyApplication.getInstance().getSelectedDate();
            // The query window is one day long: from the selected day's midnight to the next
            // midnight.
            DateTime endDate = startDate.plusDays(1);

            // This task is passed as the listener, so the result comes back through
            // responseReceived.
            new PortalApi().getTripsWithEvents(vehicleId, startDate, endDate, responseMode, this);
            return null;
        }

        @Override
        protected void onCancelled() {
            // Clears the field only if it still points to this task. A newer task that setDate has
            // already started stays in place.
            if (mAsyncTask == this) mAsyncTask = null;
        }

        public void responseReceived(final ServiceResponse serviceResponse) {
            // A response from a task that has since been replaced is dropped. Otherwise the field
            // is cleared first so a later refreshTrips can start a new task. While it is non-null,
            // refreshTrips ignores every request, including a forced one.
            if (mAsyncTask != this)
                return;
            mAsyncTask = null;

            // The fragment is no longer attached, so drop the response
            if (getActivity() == null)
                return;

            List<Trip> tempTrips = new ArrayList<>();
            // On failure tempTrips stays empty, so the comparison below treats a failed call as a
            // day with no trips. The error itself is passed to MainActivity on the UI thread.
            if (serviceResponse.isSuccess()) {
                EntityList<Trip> entityList = (EntityList<Trip>) serviceResponse.result;
                if (entityList != null && entityList.Data != null) {
                    tempTrips = Trip.filterTrips(entityList.Data);
                }
            } else {
                final Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((MainActivity) activity).handleServiceError(serviceResponse.error);
                        }
                    });
                }
            }
            // The trips count as changed if the sizes differ or any id at the same position
            // differs. Old ids [5, 7] against new ids [5, 8] count as changed; two empty lists do
            // not.
            boolean tripsChanged = true;
            if (mTrips.size() == tempTrips.size()) {
                tripsChanged = false;
                for (int i = 0; i < tempTrips.size(); i++) {
                    if (mTrips.get(i).Id != tempTrips.get(i).Id) {
                        tripsChanged = true;
                        break;
                    }
                }
            }

            final boolean finalTripsChanged = tripsChanged;
            final List<Trip> returnTrips = tempTrips;
            // All view updates are posted to the main looper, whichever thread calls this
            // listener.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    // An AUTO load with the same ids keeps the current adapter and list.
                    if (responseMode == ResponseMode.FORCE_REFRESH || finalTripsChanged) {
                        mTrips = returnTrips;
                        refreshList();
                    }

                    if (returnTrips.isEmpty()) {
                        // An empty day may still show the blocking screen if the vehicle has no
                        // activation date; otherwise it shows the empty layout.
                        blockingScreenCheck(true);
                    } else {
                        mEmptySwipeRefreshLayout.setVisibility(View.GONE);
                        mBlockingSwipeRefreshLayout.setVisibility(View.GONE);
                        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
                    }

                    // All three refresh indicators are stopped, because the pull may have started
                    // from whichever layout was visible.
                    mSwipeRefreshLayout.setRefreshing(false);
                    mEmptySwipeRefreshLayout.setRefreshing(false);
                    mBlockingSwipeRefreshLayout.setRefreshing(false);
                    mProgressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    private void refreshTrips(ResponseMode responseMode) {
        // The date label and next-day arrow are updated on every request, even when a running task
        // causes the request to be ignored.
        setDateText();
        if (mAsyncTask == null) {
            mAsyncTask = new TripsTask();
            mAsyncTask.execute(responseMode);
        }
    }

    private DateTime getCurrentDate() {
        // Start of today in the default time zone. Both the date limits and the next-arrow check
        // compare against it.
        return DateTime.now().withTimeAtStartOfDay();
    }

    private void clearListView() {
        mEmptySwipeRefreshLayout.setVisibility(View.GONE);
        mBlockingSwipeRefreshLayout.setVisibility(View.GONE);

        // When mAdapter is still null, mTrips can only be the empty list set at construction,
        // because the runnable calls refreshList whenever it replaces mTrips.
        if (mAdapter != null) {
            mAdapter.clear();
            mTrips = new ArrayList<>();
        }
    }

    private void setDateText() {
        DateTime startDate = MyApplication.getInstance().getSelectedDate();
        ((TextView) mView.findViewById(R.id.date_text_view)).setText(
                (startDate.toString(DateTimeFormat.longDate() )));
        // The next arrow is shown only when the selected day is before today, which matches the
        // upper limit used by the next button and by right-to-left flings.
        if (startDate.isBefore(getCurrentDate())) {
            mView.findViewById(R.id.next_date).setVisibility(View.VISIBLE);
        } else {
            mView.findViewById(R.id.next_date).setVisibility(View.GONE);
        }
    }
}
