/*
 * Builds a dashboard screen whose sections come from a layout config, then fills it with weekly
 * driving figures, loyalty points, finance payment details and a banner for unsent trips.
 * readConfig runs once per created view and switches on sections and summary tiles. onResume
 * registers a vehicle-change receiver and calls refresh, which starts a DashboardTask unless one
 * is pending. That task's response fills the tiles and, when the loyalty section is on, starts a
 * HeritageLoyaltyTask; the refresh indicators are hidden by whichever response ends that chain.
 * The two task fields act both as in-flight markers and as tokens that let stale stats responses
 * be dropped, while unsent trips go through a SmartDrive presenter held from onCreateView to
 * onDestroyView.
 */
package com.veldevan.aftermarket.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.flurry.android.FlurryAgent;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.apiclient.PortalApi;
import com.veldevan.aftermarket.apiclient.ResponseListener;
import com.veldevan.aftermarket.apiclient.ResponseMode;
import com.veldevan.aftermarket.mhub.SmartDriveContract;
import com.veldevan.aftermarket.mhub.SmartDrivePresenter;
import com.veldevan.aftermarket.models.DashboardStatistics;
import com.veldevan.aftermarket.models.DrivingSummary;
import com.veldevan.aftermarket.models.HeritageLoyalty;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.aftermarket.utils.NewUtilsKt;
import com.veldevan.aftermarket.utils.ScpDateTimeFormatter;
import com.veldevan.portalapiclient.PortalApiClient;
import com.veldevan.portalapiclient.ServiceCallback;
import com.veldevan.portalapiclient.ServiceResponse;
import com.veldevan.portalapiclient.models.restrata.RestrataFinance;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The SmartDriveContract.View methods near the end (isClosing, onUnsentTripsLoaded,
 * tripTransferFinished) are this fragment's side of the presenter link.
 */
public class DashboardFragment extends Fragment implements SmartDriveContract.View {
    /**
     * Non-null while a stats request is pending. refresh starts no new task while it is set, and
     * responseReceived compares against it to drop responses from replaced tasks.
     */
    private DashboardTask mDashboardTask = null;
    /**
     * Non-null while a loyalty request is pending; isDataLoaded reads it so the refresh indicators
     * stay up until the loyalty response arrives.
     */
    private HeritageLoyaltyTask mHeritageLoyaltyTask = null;

    private View mView;
    private InsuredVehicleChangedReceiver mInsuredVehicleChangedReceiver;
    private ProgressBar mProgressBar;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RelativeLayout mUnsentTripLayout;
    /**
     * Last count passed to onUnsentTripsLoaded; zero or less hides the unsent-trip banner.
     */
    private int unsentTripCount = 0;
    private Button sendButton;
    /**
     * Kept so that a second failed transfer does not open another dialog while one is still
     * showing.
     */
    private AlertDialog alertDialog;
    /**
     * Set by config entry 3 from insuredVehicleIsSmartDrive, then overwritten by setVehicle
     * whenever SmartDrive is enabled in the config; false keeps the banner hidden.
     */
    private boolean unsentTripLayoutEnabled = false;
    private SmartDriveContract.Presenter mPresenter;
    /**
     * Set true only by config entry 4; DashboardTask starts a loyalty request only while this is
     * true.
     */
    private boolean heritageLoyaltyLayoutEnabled = false;

    /**
     * Summary tiles in the order the config lists them. Stays null when the config has no vehicle
     * summary section, and setSummaryValues then returns early.
     */
    List<SummaryItem> mSummaryItems;
    /**
     * The DASHBOARD_* values are matched against each config item's "id" in readConfig.
     */
    private static final String DASHBOARD_ITEM_SERVICES_DUE = "ScreenDashboardItemVehicleServiceDue";
    private static final String DASHBOARD_ITEM_SHORTCUTS = "ScreenDashboardItemShortcuts";
    private static final String DASHBOARD_UNSENT_TRIPS = "ScreenDashboardItemUnsentTrips";
    private static final String DASHBOARD_HERITAGE_LOYALTY = "ScreenDashboardItemHeritageLoyalty";
    private static final String DASHBOARD_RESTRATA_FINANCE = "ScreenDashboardItemRestrataFinance";
    private static final String DASHBOARD_ITEM_VEHICLE_SUMMARY = "ScreenDashboardItemVehicleSummary";

    // Summary Items
    private static final String SUMMARY_ITEM_TIME = "ScreenDashboardItemVehicleSummaryTime";
    /**
     * The SUMMARY_* values are both entries of the summary section's "items" array and the view
     * tags that setupSummaryItems sets and setSummaryValues looks up.
     */
    private static final String SUMMARY_ITEM_DISTANCE = "ScreenDashboardItemVehicleSummaryDistance";
    private static final String SUMMARY_ITEM_TRIPS = "ScreenDashboardItemVehicleSummaryTrips";
    private static final String SUMMARY_ITEM_EXCEPTIONS = "ScreenDashboardItemVehicleSummaryExceptions";
    private static final String SUMMARY_ITEM_ODOMETER = "ScreenDashboardItemVehicleSummaryOdometer";

    public DashboardFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All views are found before readConfig runs, because readConfig and checkUnsentTrips use
        // mView and mUnsentTripLayout.
        mView = inflater.inflate(R.layout.fragment_dashboard_old, container, false);
        mProgressBar = (ProgressBar) mView.findViewById(com.veldevan.surabraJac.R.id.ProgressBar);
        mSwipeRefreshLayout = (SwipeRefreshLayout) mView.findViewById(com.veldevan.surabraJac.R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(swipeUpListener);
        mUnsentTripLayout = (RelativeLayout) mView.findViewById(R.id.layout_unsent_trips);
        mUnsentTripLayout.setOnClickListener(unsentTripViewListener);
        sendButton = (Button) mView.findViewById(R.id.send_trips_button);
        sendButton.setOnClickListener(sendTripsClickListener);
        // The finance section opens the finance screen through the host activity, which must be a
        // MainActivity for the cast to work.
        View restrataFinanceLayout = mView.findViewById(R.id.layout_restrata_finance);
        restrataFinanceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).selectItemWithId("ScreenRestrataFinance");
                }
            }
        });

        // The presenter is subscribed before readConfig because config entry 3 reaches
        // checkUnsentTrips, which calls mPresenter.loadUnsentTrips.
        mPresenter = new SmartDrivePresenter();
        mPresenter.subscribe(this);

        // Runs on each onCreateView, so sections and tiles are rebuilt into every new view.
        readConfig(ConfigurationHelper.getInstance(getActivity()).getLayoutForScreen("ScreenDashboard"));

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver is registered on each resume and removed in onPause, so vehicle changes
        // are only heard while the fragment is resumed.
        mInsuredVehicleChangedReceiver = new InsuredVehicleChangedReceiver();
        LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext()).registerReceiver(mInsuredVehicleChangedReceiver, new IntentFilter("com.Scope.Driver.ACTION_VEHICLE_PICKER"));
        // Each resume resets the week label and shows the progress bar; stats are requested again
        // unless a request is already pending.
        setDateSpan(DrivingSummary.Span.Week);
        refresh(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext()).unregisterReceiver(mInsuredVehicleChangedReceiver);
    }

    @Override
    public void onDestroyView() {
        // cancel() makes the task report through onCancelled on the UI thread if it has not
        // finished. It does not stop a response already requested from PortalApi, so the stats
        // field is also cleared here and that response is then ignored.
        if (mDashboardTask != null) {
            mDashboardTask.cancel(true);
            mDashboardTask = null;
        }

        // Cancelling reaches onCancelled, which clears mHeritageLoyaltyTask unless the fragment is
        // gone or being removed.
        if (mHeritageLoyaltyTask != null) {
            mHeritageLoyaltyTask.cancel(true);
        }

        // Pairs with the subscribe call in onCreateView.
        mPresenter.unSubscribe();
        super.onDestroyView();
    }

    @Override
    public void onStart(){
        super.onStart();
        // A timed Flurry event starts here and ends in onStop; both steps run only when the config
        // enables Flurry.
        if (ConfigurationHelper.getInstance(getActivity()).isFlurryEnabled()) {
            FlurryAgent.onPageView();
            FlurryAgent.logEvent("Dashboard Screen", true);
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        if (ConfigurationHelper.getInstance(getActivity()).isFlurryEnabled()) {
            FlurryAgent.endTimedEvent("Dashboard Screen");
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    /**
     * Holds the fragment through a WeakReference so a pending request does not keep a destroyed
     * fragment in memory. The request is issued from doInBackground with this task as listener,
     * and its result is handled in responseReceived, not onPostExecute.
     */
    private static class DashboardTask extends AsyncTask<Void, Void, Void> implements ResponseListener {
        private WeakReference<DashboardFragment> fragmentReference;

        DashboardTask(DashboardFragment fragment) {
            fragmentReference = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            PortalApi api = new PortalApi();

            // The vehicle is read when the request starts; if it changes later, the receiver
            // clears mDashboardTask and this response fails the identity check.
            int vehicleId = MyApplication.getInstance().getInsuredVehicleId();
            DateTime endDate = DateTime.now();
            // The query runs from midnight six days back up to now. For example, at 15:00 on the
            // 14th the start is 00:00 on the 8th.
            DateTime startDate = endDate.minusDays(6).withTimeAtStartOfDay();

            // The task itself is passed as listener, so the outcome arrives in responseReceived;
            // doInBackground returns null and carries no result.
            api.getDashboardStats(vehicleId, startDate, endDate, ResponseMode.FORCE_REFRESH, this);
            return null;
        }

        @Override
        public void responseReceived(final com.veldevan.aftermarket.apiclient.ServiceResponse response) {
            // The response is dropped when the fragment has been collected or is being removed.
            final DashboardFragment fragment = fragmentReference.get();
            if (fragment == null || fragment.isRemoving()) {
                return;
            }

            final Activity activity = fragment.getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // Views and the task fields are only touched on the UI thread. This listener does not
            // check isCancelled(). After onDestroyView cancels the task, the checks above and the
            // task field check below are the gates.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // A response for a task that was replaced or dropped is ignored.
                    if (fragment.mDashboardTask != DashboardTask.this) {
                        return;
                    }
                    // Clearing the field before handling the result lets the next refresh start a
                    // new request.
                    fragment.mDashboardTask = null;

                    if (response.isSuccess()) {
                        // For this call the result is cast to DashboardStatistics.
                        DashboardStatistics dashboardStatistics = (DashboardStatistics) response.result;
                        fragment.setSummaryValues(dashboardStatistics);

                        // The server odometer is stored in the default shared preferences under
                        // "OdometerServerValue"; apply writes it asynchronously.
                        PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext())
                                .edit()
                                .putInt("OdometerServerValue", dashboardStatistics.CurrentOdometer)
                                .apply();

                        // Loyalty is requested only after a successful stats response and only
                        // when none is pending, so a failed stats request never asks for loyalty.
                        if (fragment.heritageLoyaltyLayoutEnabled && fragment.mHeritageLoyaltyTask == null) {
                            fragment.mHeritageLoyaltyTask = new HeritageLoyaltyTask(fragment);
                            fragment.mHeritageLoyaltyTask.execute();
                        }
                    } else {
                        ((MainActivity) activity).handleServiceError(response.error);
                    }

                    // Runs after success and failure alike, refreshing the vehicle text and the
                    // unsent-trip state.
                    fragment.setVehicle();

                    // When a loyalty request was just started, isDataLoaded is false and the
                    // indicators stay until HeritageLoyaltyTask hides them.
                    if (isDataLoaded()) {
                        // hide the refresh indicators
                        fragment.mSwipeRefreshLayout.setRefreshing(false);
                        fragment.mProgressBar.setVisibility(View.GONE);
                    }
                }
            });
        }

        /**
         * True only when the fragment is still reachable, not being removed, and no loyalty
         * request is pending.
         */
        private boolean isDataLoaded() {
            DashboardFragment fragment = fragmentReference.get();
            return !(fragment == null || fragment.isRemoving() || fragment.mHeritageLoyaltyTask != null);
        }

        /**
         * Runs on the UI thread after cancel. The identity check keeps a newer task, started after
         * this one was replaced, from being cleared.
         */
        @Override
        protected void onCancelled() {
            final DashboardFragment fragment = fragmentReference.get();
            if (fragment == null || fragment.isRemoving()) {
                return;
            }

            if (fragment.mDashboardTask == this) {
                fragment.mDashboardTask = null;
            }
        }
    }

    /**
     * Follows the same weak-reference and UI-thread pattern as DashboardTask; it is started only
     * from a successful stats response.
     */
    private static class HeritageLoyaltyTask extends AsyncTask<Void, Void, Void> implements ResponseListener {
        private WeakReference<DashboardFragment> fragmentReference;

        HeritageLoyaltyTask(DashboardFragment fragment) {
            fragmentReference = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {
            PortalApi api = new PortalApi();

            int vehicleId = MyApplication.getInstance().getInsuredVehicleId();

            // Requested for the vehicle current at start, with this task as listener.
            api.getHeritageLoyalty(vehicleId, ResponseMode.FORCE_REFRESH, this);
            return null;
        }

        @Override
        public void responseReceived(final com.veldevan.aftermarket.apiclient.ServiceResponse response) {
            final DashboardFragment fragment = fragmentReference.get();
            if (fragment == null || fragment.isRemoving()) {
                return;
            }

            final Activity activity = fragment.getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }

            // Views and mHeritageLoyaltyTask are only touched inside this UI-thread runnable.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Cleared first so that a later stats response can start another loyalty
                    // request.
                    fragment.mHeritageLoyaltyTask = null;

                    if (response.isSuccess()) {
                        HeritageLoyalty heritageLoyalty = (HeritageLoyalty) response.result;
                        TextView statView1 = (TextView) fragment.mView.findViewById(com.veldevan.surabraJac.R.id.loyalty_stat_1);
                        TextView statView2 = (TextView) fragment.mView.findViewById(com.veldevan.surabraJac.R.id.loyalty_stat_2);
                        TextView pointsView = (TextView) fragment.mView.findViewById(com.veldevan.surabraJac.R.id.loyalty_points_count);

                        // The balance is cast to int before display, so a fractional balance such
                        // as 152.9 would show as 152.
                        pointsView.setText(String.valueOf((int) heritageLoyalty.getPointsBalance()));
                        statView1.setText(fragment.getString(R.string.loyalty_points_score_as, heritageLoyalty.getDateValue()));
                        statView2.setText(String.valueOf(heritageLoyalty.getScore()));
                    } else {
                        ((MainActivity) activity).handleServiceError(response.error);
                    }

                    // hide the refresh indicators
                    fragment.mSwipeRefreshLayout.setRefreshing(false);
                    fragment.mProgressBar.setVisibility(View.GONE);
                }
            });
        }

        @Override
        protected void onCancelled() {
            final DashboardFragment fragment = fragmentReference.get();
            if (fragment == null || fragment.isRemoving()) {
                return;
            }

            // Clearing lets a later stats response start a new loyalty request.
            fragment.mHeritageLoyaltyTask = null;
        }
    }

    /**
     * Inner class so it can reach the fragment's fields; it is registered in onResume for the
     * vehicle picker action.
     */
    public class InsuredVehicleChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A stats request for the previous vehicle is dropped so a new one starts.
            mDashboardTask = null;
            // Not silent, so the progress bar is shown while the new vehicle's stats load.
            refresh(false);
        }
    }

    /**
     * silent is true for a swipe, whose own spinner is already showing, and false otherwise to
     * show the progress bar. A task starts only when none is pending, but the vehicle text and
     * unsent trips are updated on every call.
     */
    private void refresh(boolean silent) {
        if (mDashboardTask == null) {
            if (!silent) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
            mDashboardTask = new DashboardTask(this);
            mDashboardTask.execute();
        }
        setVehicle();
        checkUnsentTrips();
    }

    /**
     * Swipe refresh is silent: no progress bar on top of the swipe spinner.
     */
    public SwipeRefreshLayout.OnRefreshListener swipeUpListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refresh(true);
        }
    };

    /**
     * Each tile is found by its tag and filled from the statistics according to its name.
     */
    private void setSummaryValues(DashboardStatistics dashboardStatistics) {
        if (dashboardStatistics == null || this.mSummaryItems == null) {
            return;
        }

        for (SummaryItem item : this.mSummaryItems) {
            View layout = mView.findViewWithTag(item.name);
            TextView textView = layout.findViewById(R.id.text);
            if (textView == null) {
                continue;
            }

            // Only odometer, time, distance and trips set text; an exceptions tile keeps the text
            // it was inflated with.
            switch (item.name) {
                case SUMMARY_ITEM_ODOMETER:
                    textView.setText(String.valueOf(dashboardStatistics.getFormatedOdometer()));
                    break;
                case SUMMARY_ITEM_TIME:
                    textView.setText(NewUtilsKt.localizeDigits(dashboardStatistics.TotalDuration));
                    break;
                case SUMMARY_ITEM_DISTANCE:
                    textView.setText(dashboardStatistics.getFormatedDistance());
                    break;
                case SUMMARY_ITEM_TRIPS:
                    // String.format uses the default locale for the digits.
                    textView.setText(String.format("%d", dashboardStatistics.NumberOfTrips));
                    break;
            }
        }
    }

    /**
     * The label covers today and the six days before it, the same seven calendar days the
     * DashboardTask query uses; on the 14th it reads from the 8th to the 14th in the resource
     * pattern. Only Week sets text; other spans leave the label as it is.
     */
    private void setDateSpan(DrivingSummary.Span span) {
        TextView tv = (TextView) mView.findViewById(R.id.text_span);
        DateTime dateTo;
        DateTime dateFrom;
        switch(span) {
            case Week:
                ScpDateTimeFormatter weekFormat = ScpDateTimeFormatter.forPattern(getString(R.string.dashboard_date_span_format));
                dateTo = DateTime.now();
                dateFrom = dateTo.minusDays(6);
                tv.setText(weekFormat.print(dateFrom) + " - " + weekFormat.print(dateTo));
                break;
            default:
                break;
        }
    }

    /**
     * Shows the insured vehicle description and, when SmartDrive is enabled in the config,
     * recomputes whether the unsent-trip banner applies.
     */
    private void setVehicle() {
        String description = MyApplication.getInstance().getInsuredVehicleDescription();
        TextView tv = (TextView) mView.findViewById(R.id.text_vehicle);
        tv.setText(description);

        Context context = getActivity();
        if (ConfigurationHelper.getInstance(context).isSmartDriveEnabled()) {
            String vehicleType = MyApplication.getInstance().getInsuredVehicleType();
            // Only the "Soft" and "Virtual" vehicle types turn the banner on; any other type, or
            // null, turns it off.
            unsentTripLayoutEnabled = "Soft".equals(vehicleType) || "Virtual".equals(vehicleType);
            checkUnsentTrips();
        }
    }

    /**
     * Returns early when the fragment has no activity, leaving mSummaryItems unchanged.
     */
    private void setupSummaryItems(ArrayList<SummaryItem> summaryItems) {
        if (getActivity() == null) {
            return;
        }

        this.mSummaryItems = summaryItems;
        TableLayout summaryLayout = mView.findViewById(R.id.layout_summary);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        TableRow row = null;
        // An empty tile list hides the summary table.
        if (this.mSummaryItems.size() > 0) {
            summaryLayout.setVisibility(View.VISIBLE);
        } else {
            summaryLayout.setVisibility(View.GONE);
        }

        for (int i = 0; i < this.mSummaryItems.size(); i++) {
            // A new row starts at each even index, giving two tiles per row; five tiles make rows
            // (0,1), (2,3) and (4).
            if (i % 2 == 0) {
                row = new TableRow(getActivity().getApplicationContext());
                row.setLayoutParams(new TableRow.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                summaryLayout.addView(row);
            }

            RelativeLayout summaryItemLayout = (RelativeLayout) inflater.inflate(R.layout.summary_item, summaryLayout, false);
            summaryItemLayout.setLayoutParams(new TableRow.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Tiles get ids 0 to n-1 by position; value lookups use the tag instead.
            summaryItemLayout.setId(i);
            summaryItemLayout.setTag(this.mSummaryItems.get(i).name);

            TextView label = summaryItemLayout.findViewById(R.id.label);
            label.setText(this.mSummaryItems.get(i).titleResource);

            // A TextView icon shows the iconValue string; any other icon view gets the
            // imageResource drawable as background.
            View icon = summaryItemLayout.findViewById(R.id.icon);
            if (icon instanceof TextView) {
                ((TextView) icon).setText(this.mSummaryItems.get(i).iconValue);
            } else {
                icon.setBackgroundResource(this.mSummaryItems.get(i).imageResource);
            }

            row.addView(summaryItemLayout);
        }
    }

    private void setupServicesDue() {

    }

    /**
     * Swaps the button label to a processing text and asks the presenter to send all trips;
     * tripTransferFinished puts the label back.
     */
    View.OnClickListener sendTripsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DashboardFragment.this.sendButton.setText(getResources().getText(R.string.processing_sending));
            DashboardFragment.this.mPresenter.sendAllTrips();
        }
    };

    /**
     * Tapping the banner opens the logbook screen through the host MainActivity.
     */
    View.OnClickListener unsentTripViewListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() == null) {
                return;
            }
            ((MainActivity) getActivity()).selectItemWithId("ScreenLogbook");
        }
    };

    /**
     * Maps each config id to a number, then to an action. A JSONException stops at the failing
     * item; items before it keep their effect and the error is logged.
     */
    private void readConfig(JSONObject layout) {
        try {
            final JSONArray items = ConfigurationHelper.getInstance(getActivity()).getLayoutItems(layout);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String id = item.getString("id");

                int itemId;
                switch (id) {
                    case DASHBOARD_ITEM_VEHICLE_SUMMARY:
                        itemId = 0;
                        break;
                    case DASHBOARD_ITEM_SERVICES_DUE:
                        itemId = 1;
                        break;
                    case DASHBOARD_ITEM_SHORTCUTS:
                        itemId = 2;
                        break;
                    case DASHBOARD_UNSENT_TRIPS:
                        itemId = 3;
                        break;
                    case DASHBOARD_HERITAGE_LOYALTY:
                        itemId = 4;
                        break;
                    case DASHBOARD_RESTRATA_FINANCE:
                        itemId = 5;
                        break;
                    default:
                        itemId = -1;
                        break;
                }

                // Unknown ids map to -1, which matches no case and is ignored.
                switch(itemId) {
                    case 0:
                        // Each name in "items" becomes one tile in config order; unknown names
                        // give null and are skipped. For ["...Trips", "Foo", "...Odometer"] the
                        // list holds a trips tile then an odometer tile.
                        final JSONArray summaryItems = item.getJSONArray("items");
                        ArrayList<SummaryItem> summaryItemArrayList = new ArrayList<>();
                        for (int j = 0; j < summaryItems.length(); j++) {
                            String summaryItem = summaryItems.getString(j);
                            int summaryItemId;
                            switch(summaryItem) {
                                case SUMMARY_ITEM_TIME:
                                    summaryItemId = 0;
                                    break;
                                case SUMMARY_ITEM_DISTANCE:
                                    summaryItemId = 1;
                                    break;
                                case SUMMARY_ITEM_TRIPS:
                                    summaryItemId = 3;
                                    break;
                                case SUMMARY_ITEM_EXCEPTIONS:
                                    summaryItemId = 2;
                                    break;
                                case SUMMARY_ITEM_ODOMETER:
                                    summaryItemId = 4;
                                    break;
                                default:
                                    summaryItemId = -1;
                                    break;
                            }

                            SummaryItem addItem = null;
                            switch (summaryItemId) {
                                case 4:
                                    addItem = new SummaryItem(
                                            SUMMARY_ITEM_ODOMETER,
                                            R.string.label_summary_odometer,
                                            R.drawable.ic_odometer_score,
                                            R.string.icon_summary_odometer );
                                    break;
                                case 3:
                                    addItem = new SummaryItem(
                                            SUMMARY_ITEM_TRIPS,
                                            R.string.label_summary_trips,
                                            R.drawable.ic_trips_score,
                                            R.string.icon_summary_trips );
                                    break;
                                case 2:
                                    addItem = new SummaryItem(
                                            SUMMARY_ITEM_EXCEPTIONS,
                                            R.string.exceptions,
                                            R.drawable.ic_exception_score,
                                            R.string.icon_summary_exceptions );
                                    break;
                                case 1:
                                    addItem = new SummaryItem(
                                            SUMMARY_ITEM_DISTANCE,
                                            R.string.label_summary_distance,
                                            R.drawable.ic_distance_score,
                                            R.string.icon_summary_distance );
                                    break;
                                case 0:
                                    addItem = new SummaryItem(
                                            SUMMARY_ITEM_TIME,
                                            R.string.label_summary_time,
                                            R.drawable.ic_time_score,
                                            R.string.icon_summary_time );
                                    break;
                            }
                            if (addItem != null) {
                                summaryItemArrayList.add(addItem);
                            }
                        }

                        setupSummaryItems(summaryItemArrayList);
                        break;
                    case 1:
                        setupServicesDue();
                        break;
                    case 2:
                        // Adds the shortcuts fragment into layout_shortcuts through the child
                        // fragment manager. It is skipped when one is already there.
                        FragmentManager fragmentManager = getChildFragmentManager();
                        if (fragmentManager != null && fragmentManager.findFragmentById(R.id.layout_shortcuts) == null) {
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            DashboardShortcutsFragment dsf = new DashboardShortcutsFragment();
                            fragmentTransaction.add(R.id.layout_shortcuts, dsf);
                            fragmentTransaction.commit();
                        }
                        break;
                    case 3:
                        // Only enables the banner for a SmartDrive vehicle; setVehicle may later
                        // change this from the vehicle type.
                        unsentTripLayoutEnabled = MyApplication.getInstance().insuredVehicleIsSmartDrive();
                        checkUnsentTrips();
                        break;
                    case 4:
                        // The section is shown now; its values are filled when a stats response
                        // chains a loyalty request.
                        heritageLoyaltyLayoutEnabled = true;
                        View heritageLoyaltyLayout = mView.findViewById(R.id.layout_heritage_loyalty);
                        heritageLoyaltyLayout.setVisibility(View.VISIBLE);
                        break;
                    case 5:
                        // The section becomes visible before the request, so it shows its default
                        // text until the response arrives.
                        View restrataLayout = mView.findViewById(R.id.layout_restrata_finance);
                        restrataLayout.setVisibility(View.VISIBLE);

                        PortalApiClient.getInstance().getRestrataFinance(new ServiceCallback<ServiceResponse<RestrataFinance>>() {
                            @Override
                            public void onResult(ServiceResponse<RestrataFinance> serviceResponse) {
                                // getContext is null once the fragment is detached; the response
                                // is then dropped.
                                Context context = getContext();
                                if (context == null) {
                                    return;
                                }

                                if (serviceResponse.isSuccessful()) {
                                    if (serviceResponse.getResult() != null) {
                                        RestrataFinance.Summary summary = serviceResponse.getResult().getSummary();
                                        if (summary != null) {
                                            final DateTime nextPaymentDate = summary.getNextPaymentDateTime();
                                            if (nextPaymentDate != null) {
                                                ScpDateTimeFormatter formatter = ScpDateTimeFormatter.forPattern(getString(R.string.restrata_finance_format_date));
                                                ((TextView)mView.findViewById(R.id.tv_next_payment_date)).setText(formatter.print(nextPaymentDate));
                                            }
                                            final Float nextPaymentAmount = summary.getNextPaymentAmount();
                                            // intValue truncates the amount, so 249.99 is
                                            // formatted as 249.
                                            if (nextPaymentAmount != null) {
                                                ((TextView)mView.findViewById(R.id.tv_next_payment)).setText(getString(R.string.restrata_finance_amount_format, nextPaymentAmount.intValue()));
                                            }
                                        }
                                    }
                                } else {
                                    // Failures are reported through the shared server-error
                                    // helper.
                                    NewUtilsKt.showServerError(serviceResponse);
                                }
                            }
                        });
                        break;
                }
            }
        } catch (JSONException ex) {
            Timber.e("Error parsing layout: %s", ex.toString());
        }
    }

    /**
     * Reports true when there is no host activity or it is finishing.
     */
    @Override
    public boolean isClosing() {
        Activity activity = getActivity();
        return (activity == null || activity.isFinishing());
    }

    /**
     * Stores the count and redraws the banner right away.
     */
    @Override
    public void onUnsentTripsLoaded(int numberOfTrips) {
        unsentTripCount = numberOfTrips;
        updateUnsentTripTextView();
    }

    @Override
    public void tripTransferFinished(boolean successful) {
        // The button label is restored after either outcome.
        this.sendButton.setText(getResources().getText(R.string.send_all_dashboard));
        // A failure dialog opens only when none is already showing; its OK button just closes it.
        if (!successful) {
            if (alertDialog == null || !alertDialog.isShowing()) {
                alertDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.error))
                        .setMessage(getString(R.string.send_trips_error_text))
                        .setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .create();
                alertDialog.show();
            }
        }
        // Runs after both outcomes so the banner reflects trips still unsent.
        checkUnsentTrips();
    }

    /**
     * When enabled, the current count is shown at once and a new load is requested from the
     * presenter; the count changes when onUnsentTripsLoaded is called. When disabled, the banner
     * is hidden.
     */
    private void checkUnsentTrips() {
        if (unsentTripLayoutEnabled) {
            updateUnsentTripTextView();
            mPresenter.loadUnsentTrips();
        } else {
            mUnsentTripLayout.setVisibility(View.GONE);
        }
    }

    private void updateUnsentTripTextView() {
        if (unsentTripCount > 0) {
            if (getActivity() != null) {
                int suffix = R.string.trip_singular;
                // Singular only for counts ending in 1 other than 11: 1, 21 and 111 take the
                // singular; 2, 11 and 12 take the plural.
                if (unsentTripCount % 10 != 1 || unsentTripCount == 11) {
                    suffix = R.string.trip_plural;
                }
                String tripString = getActivity().getString(suffix);
                TextView text = mView.findViewById(R.id.unsent_trips_textview);

                text.setText(String.format(getActivity().getString(R.string.unsent_trip_string), unsentTripCount, tripString));
            }
            // The banner is shown for any positive count, even when the text could not be updated
            // for lack of an activity.
            mUnsentTripLayout.setVisibility(View.VISIBLE);
        } else {
            mUnsentTripLayout.setVisibility(View.GONE);
        }
    }

    /**
     * One summary tile: name is its view tag and switch key, titleResource its label string,
     * imageResource the background drawable, iconValue the string for a text icon.
     */
    private class SummaryItem {
        public String name;
        int titleResource;
        int imageResource;
        int iconValue;

        SummaryItem(String name, int titleResource, int imageResource, int iconValue) {
            this.name = name;
            this.titleResource = titleResource;
            this.imageResource = imageResource;
            this.iconValue = iconValue;
        }
    }
}
