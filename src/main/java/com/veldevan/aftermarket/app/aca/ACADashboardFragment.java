/*
 * Shows the driving dashboard for the selected insured vehicle: a score gauge with its date range,
 * the cashback amount and message, and a static map with the address of the last known position,
 * plus taps that open other screens through MainActivity. onResume starts a DashboardAsyncTask,
 * which sends three PortalApi requests whose callbacks move to the UI thread. Each callback drops
 * its result when mDashboardTask no longer refers to its own task, and sets one finished flag, so
 * whichever request completes last ends the refresh. mDashboardTask is the shared state that lets
 * only one refresh run at a time, and a vehicle-change broadcast clears it to start over. The map
 * loads only once the image view has been laid out and a location has arrived, in whichever order
 * those two happen.
 */
package com.veldevan.aftermarket.app.aca;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.model.LatLng;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.apiclient.PortalApi;
import com.veldevan.aftermarket.apiclient.ResponseListener;
import com.veldevan.aftermarket.apiclient.ResponseMode;
import com.veldevan.aftermarket.apiclient.ServiceError;
import com.veldevan.aftermarket.apiclient.ServiceResponse;
import com.veldevan.aftermarket.app.CustomTransitionActionBarActivity;
import com.veldevan.aftermarket.app.MainActivity;
import com.veldevan.aftermarket.app.MyApplication;
import com.veldevan.aftermarket.models.Cashback;
import com.veldevan.aftermarket.models.DrivingSummary;
import com.veldevan.aftermarket.models.UnitLocation;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.portalapiclient.models.InsuredVehicle;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * This class represents the main ACA dashboard fragment
 */
public class ACADashboardFragment extends Fragment {

    /**
     * Non-null while a refresh is running; refreshScore refuses to start another until
     * stopRefreshing or the vehicle-change receiver sets it back to null.
     */
    private DashboardAsyncTask mDashboardTask;
    private ProgressBar mProgressBar;
    /**
     * Both dates are rewritten by setStartEndDates on the task's background thread, just before
     * the driving summary request reads them.
     */
    private DateTime startDate;
    private DateTime endDate;

    private ACAGaugeView mGaugeView;
    private TextView mCashbackTextView;
    private TextView mCashbackDescTextView;

    private InsuredVehicleChangedReceiver mInsuredVehicleChangedReceiver;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private TextView vehicleTextView;
    private ImageView mMapImageView;
    /**
     * Set by the post() runnable once the map view is laid out, so its width and height can be
     * used as the static map size.
     */
    private boolean mapViewFinishedLoading = false;
    /**
     * Keeps the last location received, so the post() runnable can load the map if the location
     * arrived before layout finished.
     */
    private UnitLocation vehicleLocation = null;
    private TextView addressTextView;
    private static final String STATIC_MAPS_BASE_URL = "http://maps.google.com/maps/api/staticmap?";
    private TextView dateTextStartView;
    private TextView dateTextEndView;

    /**
     * Overlay shown over the dashboard when the selected vehicle's unit has no activation date;
     * blockingScreenCheck sets its visibility.
     */
    private LinearLayout blockingView;
    private TextView blockingTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_aca_dashboard, container, false);
        blockingView = view.findViewById(R.id.blocking_screen);
        blockingTextView = view.findViewById(R.id.blocking_textView);
        // Runs before the other views are looked up, because it only needs the blocking views
        // found just above.
        blockingScreenCheck();
        mProgressBar = view.findViewById(com.veldevan.surabraJac.R.id.ProgressBar);
        mSwipeRefreshLayout = view.findViewById(com.veldevan.surabraJac.R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(swipeUpListener);

        vehicleTextView = view.findViewById(R.id.text_vehicle);
        dateTextStartView = view.findViewById(R.id.text_span_start);
        dateTextEndView = view.findViewById(R.id.text_span_end);
        mGaugeView = view.findViewById(R.id.gauge_view);
        mCashbackTextView = view.findViewById(R.id.text_cashback);
        mCashbackDescTextView = view.findViewById(R.id.cashback_descriptionTextView);
        addressTextView = view.findViewById(R.id.addressTextView);

        mMapImageView = view.findViewById(R.id.map);
        // post() runs after the view has been measured, so getWidth and getHeight are non-zero by
        // then; if the location response came first, the map is loaded here, otherwise the
        // location callback loads it.
        mMapImageView.post(new Runnable() {
            public void run() {
                mapViewFinishedLoading = true;
                if(vehicleLocation!=null) {
                    loadMapData();
                }
            }
        });

        Button scoreDetailsButton = view.findViewById(R.id.score_details_button);
        if (scoreDetailsButton != null) {
            String title = getResources().getString(R.string.score_details_button_title);
            // The span covers the whole title, so the entire upper-cased label is underlined.
            SpannableString content = new SpannableString(title.toUpperCase());
            content.setSpan(new UnderlineSpan(), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            scoreDetailsButton.setText(content);
            scoreDetailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap handler checks for a null activity, because a click can arrive
                    // after the fragment has been detached.
                    MainActivity activity = (MainActivity) getActivity();
                    if(activity != null) {
                        activity.selectItemWithId("ACAScreenScore");
                    }
                }
            });
        }

        Button historicalScoreButton = view.findViewById(R.id.historical_score_button);
        if(historicalScoreButton != null) {
            historicalScoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity activity = (MainActivity) getActivity();
                    if(activity != null) {
                        activity.selectItemWithId("ACAScreenHistory");
                    }
                }
            });
        }

        RelativeLayout locationLayout = view.findViewById(R.id.location_layout);
        if (locationLayout != null) {
            locationLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity activity = (MainActivity) getActivity();
                    if (activity != null) {
                        activity.selectItemWithId("ScreenLocation");
                    }
                }
            });

            RelativeLayout location_button = view.findViewById(R.id.location_button);
            if(location_button != null) {
                // Raised above its siblings in the location layout so it stays visible and on top
                // of the map image.
                location_button.bringToFront();
            }
        }

        LinearLayout vehicleLayout = view.findViewById(R.id.layout_vehicle);
        if (vehicleLayout != null) {
            vehicleLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity activity = (MainActivity) getActivity();
                    if (activity != null) {
                        activity.selectItemWithId("ACAScreenVehicleDetails");
                    }
                }
            });
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the progress bar on this refresh; it does nothing if a task from an earlier resume
        // is still marked as running.
        refreshScore(false);
        setVehicle();

        // Removes any receiver left from an earlier resume, so the same broadcast never reaches
        // two receivers at once.
        if(mInsuredVehicleChangedReceiver != null) {
            LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext()).unregisterReceiver(mInsuredVehicleChangedReceiver);
        }
        mInsuredVehicleChangedReceiver = new InsuredVehicleChangedReceiver();
        LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext()).registerReceiver(mInsuredVehicleChangedReceiver, new IntentFilter("com.Scope.Driver.ACTION_VEHICLE_PICKER"));

        // Starts a timed Flurry event that onStop ends with the same name.
        if(ConfigurationHelper.getInstance(getActivity()).isFlurryEnabled())
        {
            FlurryAgent.onPageView();
            FlurryAgent.logEvent("Dashboard Screen", true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(mDashboardTask != null) {
            // Stops the task when the fragment leaves the screen; the request callbacks also check
            // the activity and mDashboardTask before touching any views.
            mDashboardTask.cancel(true);
        }
        if(mInsuredVehicleChangedReceiver != null) {
            LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext()).unregisterReceiver(mInsuredVehicleChangedReceiver);
        }
        if(ConfigurationHelper.getInstance(getActivity()).isFlurryEnabled())
        {
            FlurryAgent.endTimedEvent("Dashboard Screen");
        }

    }

    /**
     * swipeUpListener
     * This listener is for performing a swipe up to refresh on the dashboard view.  It calls
     * refreshScore and sets the boolean forceRefresh to true
     */
    public SwipeRefreshLayout.OnRefreshListener swipeUpListener = new SwipeRefreshLayout.OnRefreshListener() {
        // Passing true skips the progress bar, because the swipe layout shows its own spinner.
        @Override
        public void onRefresh() {
            // call refreshScore with forceRefresh set to true
            refreshScore(true);
        }
    };

    /**
     * Chooses between the blocking overlay and the normal dashboard. It shows the overlay only
     * when a vehicle is selected and its unit has no activation date. With no activity, the
     * overlay's visibility stays as it was.
     */
    private void blockingScreenCheck() {
        MainActivity activity = (MainActivity) getActivity();
        if(activity != null){
            InsuredVehicle selectedVehicle = activity.selectedVehicle;
            if(selectedVehicle!=null && selectedVehicle.getUnitActivationDate() == null) {
                blockingView.setVisibility(View.VISIBLE);
                String text1, text2;
                text1 = getResources().getString(R.string.blocking_screen_part1);
                text2 = getResources().getString(R.string.blocking_screen_part2);
                // The two strings are joined by one space, so the link text starts at
                // text1.length()+1.
                SpannableString spanString = new SpannableString(text1 + " " + text2);
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.url_text_color));
                UnderlineSpan underlineSpan = new UnderlineSpan();
                StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), ACAInstallationTutorialActivity.class);
                        if(getActivity() != null){
                            CustomTransitionActionBarActivity activity = (CustomTransitionActionBarActivity) getActivity();
                            activity.startActivityWithAnimation(intent);
                        }
                    }


                };
                // LinkMovementMethod is needed for the ClickableSpan to receive taps.
                blockingTextView.setMovementMethod(LinkMovementMethod.getInstance());

                // Example: if text1 has 10 characters, the clickable, colored and underlined part
                // runs from index 11 to the end, which is text2 alone.
                spanString.setSpan(clickableSpan, text1.length()+1, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanString.setSpan(foregroundColorSpan, text1.length()+1, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spanString.setSpan(underlineSpan, text1.length()+1, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Bold covers both parts, including the space.
                spanString.setSpan(boldSpan, 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                blockingTextView.setText(spanString, TextView.BufferType.SPANNABLE);
            } else {
                blockingView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * calculates and sets the start and end date of the driving summary request
     */
    private void setStartEndDates()
    {
        // Produces a range from the first of the month to the end of the previous day. On Feb 8 it
        // gives Feb 1 00:00 to Feb 7 23:59:59. On Mar 1, subtracting the day of month (1) lands on
        // the last day of February, so the range is all of February.
        endDate = DateTime.now();

        if(endDate.getDayOfMonth()<2) {
            // If we are on the first day of a month then use the previous month
            endDate = endDate.minusDays(endDate.getDayOfMonth()).withTime(23, 59, 59,0);
        } else {
            // If the first day of the month has passed then use the current month to date
            // ex if today is Feb 8th then use Feb 1st to Feb 7th
            endDate = endDate.minusDays(1).withTime(23, 59, 59,0);
        }

        // The start is taken from the already-adjusted end date, so on the first of a month it
        // falls in the previous month.
        startDate = endDate.withDayOfMonth(1).withTimeAtStartOfDay();
    }

    /**
     * starts a new DashboardAsyncTask
     * @param forceRefresh if true the progress bar isn't displayed and the data is force refreshed
     */
    private void refreshScore(boolean forceRefresh) {
        // Only one task runs at a time. stopRefreshing() or a vehicle change clears mDashboardTask,
        // and only then can another refresh start.
        if(mDashboardTask == null) {
            // The task itself does little work; doInBackground only sends three requests, and the
            // listeners do the rest.
            mDashboardTask = new DashboardAsyncTask(forceRefresh);
            mDashboardTask.execute();
        }else if(forceRefresh){
            // A swipe while a task is still running only hides the progress bar; the running
            // task's stopRefreshing later clears the swipe spinner.
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     *updates the vehicleTextView by calling getInsuredVehicleDescription
     */
    private void setVehicle() {
        // Called on resume and after each vehicle change, so the label follows the vehicle
        // currently selected in MyApplication.
        String descriptionText = MyApplication.getInstance().getInsuredVehicleDescription();
        vehicleTextView.setText(descriptionText);
    }

    /**
     * updates the value and color of the gauge along with the min and max scores
     * @param drivingSummary the driving summary object should contain the min/max scores, scaled score, and arc and score circle colors
     */
    private void setGaugeValue(DrivingSummary drivingSummary) {
        // The gauge is made visible even when the summary is null; in that case it keeps its
        // previous values.
        mGaugeView.setVisibility(View.VISIBLE);
        if (drivingSummary == null) {
            return;
        }

        // Colors are resolved only while attached to an activity; the min, max and target values
        // are still set without one.
        FragmentActivity context = getActivity();
        if (context != null) {
            mGaugeView.setArcColor(ContextCompat.getColor(context, drivingSummary.getArcColor()));
            mGaugeView.setCircleColor(ContextCompat.getColor(context, drivingSummary.getCircleColor()));
        }
        mGaugeView.setMinValue(drivingSummary.MinScore);
        mGaugeView.setMaxValue(drivingSummary.MaxScore);
        // The score is rounded to the nearest whole value; for example, 72.5 becomes 73.
        mGaugeView.setTargetValue(Math.round(drivingSummary.Score));
    }

    /**
     * Registered in onResume for the vehicle-picker action and unregistered in onStop.
     */
    public class InsuredVehicleChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            blockingScreenCheck();
            // Clearing the field first forces refreshScore to start a new task even if an old one
            // is running; the old task's callbacks then fail the identity check and drop their
            // results.
            mDashboardTask = null;
            refreshScore(false);
            setVehicle();
        }
    }

    /**
     * This async task has the separate thread needed to populate the dashboard view.
     * It calls three separate portal api requests to get the driving score, location, and cashback
     * data for the selected vehicle.
     */
    private class DashboardAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Set only on the UI thread by the three callbacks, so reading and writing them needs no
         * locking.
         */
        private boolean scoreRequestFinished = false, locationRequestFinished = false, cashbackRequestFinished = false;
        private final boolean forceRefresh;

        /**
         * DashboardAsyncTask constructor
         * @param forceRefresh if true the progress bar isn't displayed and the data is force refreshed
         */
        private DashboardAsyncTask(boolean forceRefresh){
            this.forceRefresh = forceRefresh;
        }

        @Override
        protected void onPreExecute() {
            // only show progress bar on initial refresh
            if(!forceRefresh) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            // All three requests use the same vehicle id, read once here, so a vehicle change
            // mid-refresh cannot mix vehicles within one task.
            final int insuredVehicleId = MyApplication.getInstance().getInsuredVehicleId();

            // set the driving summary start and end dates
            setStartEndDates();
            // Only forced refreshes bypass ResponseMode.AUTO for the score and cashback requests;
            // the location request always uses FORCE_REFRESH.
            new PortalApi().getDrivingSummary(insuredVehicleId, startDate, endDate, forceRefresh ? ResponseMode.FORCE_REFRESH : ResponseMode.AUTO, new ResponseListener() {
                @Override
                public void responseReceived(final ServiceResponse response) {
                    Activity activity = getActivity();
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A stale task's response is ignored, and its finished flag is never
                            // set, so it cannot end the current refresh.
                            if (mDashboardTask != DashboardAsyncTask.this) {
                                return;
                            }
                            if(getActivity() != null) {
                                if (response.isSuccess()) {
                                    // update the gauge and the date range
                                    final DrivingSummary drivingSummary = (DrivingSummary) response.result;
                                    setGaugeValue(drivingSummary);

                                    // The date labels change only when both filter dates are
                                    // present; otherwise they keep their last text.
                                    if (drivingSummary != null && drivingSummary.FilterBegin != null && drivingSummary.FilterEnd != null) {
                                        dateTextStartView.setText(drivingSummary.FilterBegin.toString(DateTimeFormat.forPattern("dd MMM yyyy")));
                                        dateTextEndView.setText(drivingSummary.FilterEnd.toString(DateTimeFormat.forPattern("dd MMM yyyy")));
                                    }

                                } else {
                                    // an error occurred
                                    if (getActivity() == null) {
                                        return;
                                    }

                                    MainActivity activity = (MainActivity) getActivity();
                                    activity.handleServiceError(response.error);
                                }
                            }
                            // The score, location and cashback requests each set their own flag.
                            // Whichever of the three finishes last ends the refresh.
                            scoreRequestFinished = true;
                            if(locationRequestFinished && cashbackRequestFinished) {
                                stopRefreshing();
                            }
                        }
                    });
                }
            });

            // Runs alongside the score request; the order in which the three responses arrive is
            // not fixed.
            new PortalApi().getLastKnownPosition(insuredVehicleId, ResponseMode.FORCE_REFRESH, new ResponseListener() {
                @Override
                public void responseReceived(final ServiceResponse response) {
                    Activity activity = getActivity();
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mDashboardTask != DashboardAsyncTask.this) {
                                return;
                            }
                            // NO_DATA is not treated as an error; if its result is null, the map
                            // and address keep their earlier content.
                            if (response.isSuccess() || response.error == ServiceError.NO_DATA) {
                                final UnitLocation unitLocation = (UnitLocation) response.result;
                                if (unitLocation != null) {
                                    vehicleLocation = unitLocation;
                                    // Until the post() runnable has set this flag, the location is
                                    // only stored, and that runnable loads the map later.
                                    if(mapViewFinishedLoading){
                                        // load the map when the map view has been created and measured
                                        loadMapData();
                                    }
                                }
                            } else {
                                // an error occurred
                                if (getActivity() == null) {
                                    return;
                                }

                                MainActivity activity = (MainActivity) getActivity();
                                activity.handleServiceError(response.error);
                            }

                            locationRequestFinished = true;
                            if(scoreRequestFinished && cashbackRequestFinished){
                                stopRefreshing();
                            }
                        }
                    });
                }
            });

            new PortalApi().getCashback(insuredVehicleId, forceRefresh ? ResponseMode.FORCE_REFRESH : ResponseMode.AUTO, new ResponseListener() {
                @Override
                public void responseReceived(final ServiceResponse response) {
                    Activity activity = getActivity();
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mDashboardTask != DashboardAsyncTask.this) {
                                return;
                            }
                            if (getActivity() == null) {
                                return;
                            }
                            if (response.isSuccess()) {
                                Cashback cashback = (Cashback) response.result;
                                // The defaults are written first (zero cashback and the standard
                                // description), so a null result still clears text from an earlier
                                // vehicle.
                                mCashbackDescTextView.setText(getString(R.string.label_cashback_details));
                                mCashbackTextView.setText(getString(R.string.cashback_text, 0));
                                if (cashback != null) {
                                    // The cast to int drops any fraction, so an amount of 12.9
                                    // shows as 12.
                                    mCashbackTextView.setText(getString(R.string.cashback_text, (int) cashback.Cashback));
                                    // A server message replaces the standard description only when
                                    // it is non-empty.
                                    if (cashback.Message != null && cashback.Message.length() > 0) {
                                        mCashbackDescTextView.setText(cashback.Message);
                                    }
                                }
                            } else {
                                if (getActivity() == null) {
                                    return;
                                }
                                MainActivity activity = (MainActivity) getActivity();
                                activity.handleServiceError(response.error);
                            }
                            // Cashback completion ends the refresh only once the score and
                            // location requests have finished as well.
                            cashbackRequestFinished = true;
                            if(scoreRequestFinished && locationRequestFinished) {
                                stopRefreshing();
                            }
                        }
                    });
                }
            });

            return null;
        }

        @Override
        protected void onCancelled() {
            // Clears mDashboardTask when the task is cancelled, so a later refreshScore can start
            // a new one.
            stopRefreshing();
        }

        private void stopRefreshing() {
            // reset the mDashboardTask to null, hide the progress bar, and stop the swiper refresh on the dashboard
            if (mDashboardTask != this) {
                // A task that has already been replaced must not clear the field or hide the
                // spinners that belong to the newer task.
                return;
            }
            mDashboardTask = null;
            mProgressBar.setVisibility(View.GONE);
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Called from two places, the post() runnable and the location callback; whichever of the two
     * runs second finds both the layout and the location ready.
     */
    private void loadMapData () {
        if(vehicleLocation != null){
            loadStaticMap(vehicleLocation);
            addressTextView.setText(vehicleLocation.Location);
        }
    }

    /**
     * Loads the static map from google maps using the locations of the vehicle
     * @param location containing the location data for the vehicle
     */
    private void loadStaticMap(UnitLocation location) {
        // Position needs at least two entries, stored as longitude first and latitude second.
        if(location.Position.length>1){
            LatLng pos = new LatLng(location.Position[1],location.Position[0]); //this is latitude and longitude

            // Uses the measured view size in pixels; for a 640x300 view the URL contains
            // size=640x300.
            String url = getGoogleStaticMapsUrl(mMapImageView.getWidth(), mMapImageView.getHeight(), pos);
            if (!TextUtils.isEmpty(url)) {
                if(getContext() != null) {
                    Glide.with(getContext()).load(url).into(mMapImageView);
                }
            }
        }

    }

    /**
     * Builds the url of a static google map
     * @param width of the map
     * @param height of the map
     * @param location contains the location data for the vehicle
     * @return a url used to call a static google map
     */
    private String getGoogleStaticMapsUrl(int width, int height, LatLng location){

        StringBuilder url = new StringBuilder();

        url.append(STATIC_MAPS_BASE_URL);
        url.append("size=");
        url.append(width);
        url.append("x");
        url.append(height);
        url.append("&sensor=false");
        url.append("&key=YOUR_GOOGLE_MAPS_API_KEY");

        // A position of exactly 0,0 gets no marker. For 45.5,-73.6 the URL gains
        // &markers=color:red%7C45.5,-73.6, where %7C is the URL-encoded pipe that separates the
        // marker style from its coordinates.
        if (location.latitude != 0 || location.longitude != 0) {
            url.append("&markers=color:red");
            url.append("%7C");
            url.append(location.latitude);
            url.append(",");
            url.append(location.longitude);
        }

        return url.toString();
    }
}
