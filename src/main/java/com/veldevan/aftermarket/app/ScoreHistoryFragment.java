/*
 * Shows a monthly chart of driving scores for the past year, with a spinner, pull-to-refresh and
 * an empty-state view. The chart view is built once its container has been laid out, and that step
 * starts the first load; later loads come from a swipe or from a local broadcast received while
 * the fragment is resumed. Each load runs through GetScoreHistoryTask, which asks PortalApi for
 * the score list and posts UI changes back through the activity. mGetScoreHistoryTask doubles as a
 * busy flag: it is set when a load starts and cleared by stopRefreshing, so at most one load runs
 * at a time.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.flurry.android.FlurryAgent;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.apiclient.PortalApi;
import com.veldevan.aftermarket.apiclient.ResponseListener;
import com.veldevan.aftermarket.apiclient.ResponseMode;
import com.veldevan.aftermarket.apiclient.ServiceResponse;
import com.veldevan.aftermarket.models.DrivingSummary;
import com.veldevan.aftermarket.models.ScoreList;
import com.veldevan.aftermarket.models.ScoreListItem;
import com.veldevan.aftermarket.utils.ConfigurationHelper;

import java.util.ArrayList;
import java.util.Arrays;

import org.joda.time.DateTime;

public class ScoreHistoryFragment extends Fragment {

    private final static String TAG = ScoreHistoryFragment.class.getSimpleName();

    private ChartView chartView;
    private LinearLayout emptyScreen;
    private ProgressBar mProgressBar;
    /**
     * Non-null while a load is running; refreshScoreHistory starts no new task until
     * stopRefreshing clears it.
     */
    private GetScoreHistoryTask mGetScoreHistoryTask = null;
    /**
     * Holds the last items received, as the list handed to the chart.
     */
    private ArrayList<ScoreListItem> scoreListItems;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_score_history, null);

        mProgressBar = (ProgressBar) rootView.findViewById(com.veldevan.surabraJac.R.id.ProgressBar);

        if (ConfigurationHelper.getInstance(getActivity()).isFlurryEnabled())
        {
            FlurryAgent.onPageView();
        }

        emptyScreen = (LinearLayout) rootView.findViewById(R.id.empty_screen);

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(com.veldevan.surabraJac.R.id.swipe_refresh_layout);
        // A swipe calls refreshScoreHistory(true), which requests ResponseMode.FORCE_REFRESH and
        // keeps the central ProgressBar hidden because the swipe layout shows its own indicator.
        mSwipeRefreshLayout.setOnRefreshListener(swipeUpListener);

        final LinearLayout chartLayout = (LinearLayout) rootView.findViewById(R.id.chart_layout);
        // The chart needs the laid-out size of its container, so it is built after layout
        chartLayout.post(new Runnable() {
            @Override
            public void run() {
                chartView = new ChartView(getContext(), chartLayout.getWidth(), chartLayout.getHeight());
                chartView.setLayoutParams(new LinearLayout.LayoutParams(chartLayout.getWidth(), chartLayout.getHeight()));
                chartLayout.addView(chartView);

                // The first load starts only here, after chartView exists, so showScoreList has a
                // chart to fill.
                refreshScoreHistory(false);
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new receiver is registered on each resume and removed in onPause, so vehicle-change
        // broadcasts refresh the chart only while the fragment is resumed.
        mInsuredVehicleChangedReceiver = new InsuredVehicleChangedReceiver();
        LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext())
                .registerReceiver(mInsuredVehicleChangedReceiver,
                        new IntentFilter("com.Scope.Driver.ACTION_VEHICLE_PICKER"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext()).
                unregisterReceiver(mInsuredVehicleChangedReceiver);
        // Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, and onCancelled
        // resets both spinners and clears the busy reference.
        if (mGetScoreHistoryTask != null) {
            mGetScoreHistoryTask.cancel(true);
        }
    }

    public class InsuredVehicleChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads without forcing, so the central spinner shows and ResponseMode.AUTO is used.
            refreshScoreHistory(false);
        }
    }

    private InsuredVehicleChangedReceiver mInsuredVehicleChangedReceiver;

    /**
     * If a load is already running, a forced call only hides the central spinner and leaves the
     * swipe indicator for the running load's stopRefreshing to end; a non-forced call during a
     * load is dropped.
     */
    private void refreshScoreHistory(boolean forceRefresh) {
        if (mGetScoreHistoryTask == null) {
            mGetScoreHistoryTask = new GetScoreHistoryTask(forceRefresh);
            mGetScoreHistoryTask.execute();
        } else if (forceRefresh) {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    public SwipeRefreshLayout.OnRefreshListener swipeUpListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshScoreHistory(true);
        }
    };

    /**
     * doInBackground only issues the request; the outcome arrives through the ResponseListener,
     * which makes every UI change through runOnUiThread.
     */
    public class GetScoreHistoryTask extends AsyncTask<Void, Void, Void> {

        boolean forceRefresh = false;

        GetScoreHistoryTask(boolean forceRefresh) {
            this.forceRefresh = forceRefresh;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A forced load relies on the swipe indicator instead of the central ProgressBar.
            if (!forceRefresh) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // From the first day of the month one year ago up to the end of last month
            DateTime startDate = DateTime.now().withDayOfMonth(1).minusYears(1).withTimeAtStartOfDay();
            // Example: on the 15th, subtracting 15 days lands on the last day of the previous
            // month, and the time is then set to 23:59:59.000.
            DateTime endDate = DateTime.now().minusDays(DateTime.now().getDayOfMonth()).withTime(23, 59, 59, 0);

            PortalApi portalApi = new PortalApi();
            portalApi.getScoreList(DrivingSummary.Span.Custom, ScoreListItem.Interval.Monthly, startDate, endDate,
                    false, forceRefresh ? ResponseMode.FORCE_REFRESH : ResponseMode.AUTO, new ResponseListener() {

                @Override
                public void responseReceived(ServiceResponse response) {
                    if (response.isSuccess()) {
                        final ScoreList result = (ScoreList) response.result;
                        final Activity activity = getActivity();

                        // The chart is updated only when the response carries items and the host
                        // activity is still alive; a success without items leaves the chart and
                        // the empty view as they were.
                        if (result != null && result.Items != null && activity != null && !activity.isFinishing()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showScoreList((ScoreListItem[]) result.Items);
                                    emptyScreen.setVisibility(View.GONE);
                                }
                            });
                        }

                        // Posted separately so the busy state is cleared on success even when
                        // there were no items to show.
                        if (activity != null && !activity.isFinishing()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopRefreshing();
                                }
                            });
                        }
                    } else {
                        // On failure the spinners stop and the empty-state view is made visible;
                        // the chart keeps its last data.
                        final Activity activity = getActivity();
                        if (activity != null && !activity.isFinishing()) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopRefreshing();
                                    emptyScreen.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }
                }
            });

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            stopRefreshing();
        }

        /**
         * Touches views, so it runs on the UI thread, reached through runOnUiThread or
         * onCancelled; clearing the task reference lets the next refreshScoreHistory start a new
         * load.
         */
        private void stopRefreshing() {

            mGetScoreHistoryTask = null;
            mProgressBar.setVisibility(View.GONE);
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private void showScoreList(ScoreListItem[] items) {

        // Copies the array into a new ArrayList, so the chart gets a resizable list not tied to
        // the response array.
        scoreListItems = new ArrayList<ScoreListItem>(Arrays.asList(items));
        chartView.setData(scoreListItems, true, true);
    }
}
