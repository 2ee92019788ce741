/*
 * Shows driving summaries, as exception count, duration and distance, for each configured date
 * range, with one pager page per range and text views for the page in view. onCreateView loads the
 * ranges into SPANS and fills the pager with default placeholder summaries. onStart,
 * pull-to-refresh and the vehicle-changed broadcast then call refreshScore, which starts a
 * ScoreTask. The task fetches one summary per range in turn and, on the UI thread, pushes the
 * results into the adapter and the text views. mScoreTask is shared state: refreshScore starts a
 * task only while it is null, and the task clears it when it finishes or is cancelled.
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.flurry.android.FlurryAgent;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.apiclient.PortalApi;
import com.veldevan.aftermarket.apiclient.ResponseListener;
import com.veldevan.aftermarket.apiclient.ResponseMode;
import com.veldevan.aftermarket.apiclient.ServiceResponse;
import com.veldevan.aftermarket.models.DrivingSummary;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class DriverRatingFragment extends Fragment {
    private static final String TAG = DriverRatingFragment.class.getSimpleName();

    /**
     * Item ids that loadConfig recognises in the "ScreenScore" layout.
     */
    private static final String ITEM_DRIVING_SUMMARY = "ScreenScoreItemVehicleSummary";
    private static final String ITEM_DRIVING_FEEDBACK = "ScreenScoreItemDrivingFeedback";

    private ScoreFragmentAdapter mAdapter;
    private ViewPager mPager;
    private PageIndicator mIndicator;
    private View mView;
    private ProgressBar mProgressBar;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private InsuredVehicleChangedReceiver mInsuredVehicleChangedReceiver;


    /**
     * Configured date ranges; each entry gets one pager page and one fetched summary, and the
     * array's length sizes both the placeholder array and the responses array.
     */
    private DrivingSummary.Span[] SPANS;

    private boolean mSummaryEnabled = true;
    private boolean mFeedbackEnabled = true;

    /**
     * Non-null while a fetch is in progress; refreshScore checks it before starting another task.
     */
    private ScoreTask mScoreTask = null;

    /**
     * Reloads scores in non-forced mode when the selected vehicle changes; it receives only while
     * registered between onResume and onPause.
     */
    public class InsuredVehicleChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshScore(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_driver_rating, container, false);
        mProgressBar = mView.findViewById(com.veldevan.surabraJac.R.id.ProgressBar);

        JSONObject layout = ConfigurationHelper.getInstance(getActivity()).getLayoutForScreen("ScreenScore");
        SPANS = ConfigurationHelper.getInstance(getActivity()).getScoreDateRanges();
        loadConfig(layout);

        mPager = (ViewPager) mView.findViewById(R.id.pager);
        mIndicator = (CirclePageIndicator) mView.findViewById(com.veldevan.surabraJac.R.id.indicator);

        // Hide the pager layout if fewer than two date ranges are configured
        if (SPANS.length < 2) {
            RelativeLayout rl = (RelativeLayout) mView.findViewById(R.id.pagerLayout);
            if (rl != null) {
                rl.setVisibility(View.GONE);
            }
        }

        // Placeholders give the pager one page per range before any data arrives.
        setupAdapter(getPlaceholderScore());

        // SWIPE PULL TO REFRESH
        mSwipeRefreshLayout = mView.findViewById(com.veldevan.surabraJac.R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(swipeUpListener);

        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A cached fetch (ResponseMode.AUTO) each time the fragment starts; if a task is still
        // running, nothing new starts.
        refreshScore(false);
        if (ConfigurationHelper.getInstance(getActivity()).isFlurryEnabled()) {
            FlurryAgent.onPageView();
            // Passing true makes this a timed event; onStop ends it under the same name.
            FlurryAgent.logEvent("Service History Screen", true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mScoreTask != null) {
            // After cancellation, AsyncTask calls onCancelled, which runs stopRefreshing and
            // clears mScoreTask so a later onStart can start a fresh task.
            mScoreTask.cancel(true);
        }
        if (ConfigurationHelper.getInstance(getActivity()).isFlurryEnabled()) {
            FlurryAgent.endTimedEvent("Service History Screen");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Subscribe to the InsuredVehicleChangedReceiver
        mInsuredVehicleChangedReceiver = new InsuredVehicleChangedReceiver();
        // A new receiver is registered on the application context's LocalBroadcastManager at every
        // resume and removed in onPause.
        LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext()).registerReceiver(
                mInsuredVehicleChangedReceiver,
                new IntentFilter("com.Scope.Driver.ACTION_VEHICLE_PICKER"));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext()).unregisterReceiver(mInsuredVehicleChangedReceiver);
    }

    /**
     * Rebuilds the pager over data with one page per SPANS entry, clears the summary text to
     * zeros, then selects the page whose span name matches the configured selected range; with no
     * match the pager keeps its default page.
     */
    private void setupAdapter(DrivingSummary[] data) {
        // Set all summary values to ZERO for now.
        setSummaryValues(null);

        mAdapter = new ScoreFragmentAdapter(getChildFragmentManager(), SPANS, data);
        mPager.setAdapter(mAdapter);
        mIndicator.setViewPager(mPager);
        // Keeps every page alive off screen; with three ranges the limit is 3, so no score page is
        // torn down when the user swipes.
        mPager.setOffscreenPageLimit(data.length);
        mIndicator.setOnPageChangeListener(pageChangeListener);

        // Set current item
        String rangeName = null;
        DrivingSummary.Span span = ConfigurationHelper.getInstance(getActivity()).getScoreDateRangeSelected();
        if (span != null) {
            rangeName = span.name();
            for (int i = 0; i < SPANS.length; i++) {
                String name = SPANS[i].name();
                if (name.equals(rangeName)) {
                    mPager.setCurrentItem(i);
                }
            }
        }
    }
    /**
     * Keeps the summary text in step with the selected page. Pull-to-refresh is disabled whenever
     * the pager is being dragged or is settling, and enabled again once it is idle.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
    {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Returns whatever the adapter holds at that moment, which is the placeholders until a
            // fetch completes.
            DrivingSummary summary = mAdapter.getScoreData(position);
            setSummaryValues(summary);
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                mSwipeRefreshLayout.setEnabled(true);
            } else {
                mSwipeRefreshLayout.setEnabled(false);
            }
        }
    };

    /**
     * One DrivingSummary.getDefault() per span; with no spans the result is an empty array.
     */
    private DrivingSummary[] getPlaceholderScore() {
        DrivingSummary[] scoreArray = new DrivingSummary[SPANS.length];
        for (int i = 0; i < scoreArray.length; i++) {
            scoreArray[i] = DrivingSummary.getDefault();
        }
        return scoreArray;
    }

    /**
     * A null summary shows "0" in all three fields; otherwise the fields show the exception count
     * and the summary's own formatted time and distance.
     */
    private void setSummaryValues(DrivingSummary summary) {
        if (summary != null) {
            TextView tvExceptions = (TextView) mView.findViewById(R.id.text_exceptions);
            tvExceptions.setText(String.format("%d", summary.NumberOfExceptions));

            TextView tvTime = (TextView) mView.findViewById(R.id.text_duration);
            tvTime.setText(summary.formatedTime());

            TextView tvDistance = (TextView) mView.findViewById(R.id.text_distance);
            tvDistance.setText(summary.formatedDistance());
        } else {
            TextView tvExceptions = (TextView) mView.findViewById(R.id.text_exceptions);
            tvExceptions.setText(String.format("%d",0));

            TextView tvTime = (TextView) mView.findViewById(R.id.text_duration);
            tvTime.setText(String.format("%d",0));

            TextView tvDistance = (TextView) mView.findViewById(R.id.text_distance);
            tvDistance.setText(String.format("%d",0));
        }
    }

    private class ScoreTask extends AsyncTask<Void, Void, Void> {
        /**
         * One slot per span, filled by index as each response arrives; handleResponses reads every
         * slot, so it runs only after the chain has reached SPANS.length.
         */
        final ServiceResponse[] responses = new ServiceResponse[SPANS.length];
        private final boolean forceRefresh;

        private ScoreTask(boolean fr) {
            forceRefresh = fr;
        }

        @Override
        protected void onPreExecute() {
            // A forced refresh comes from the swipe gesture, which shows its own spinner, so the
            // progress bar appears only for non-forced loads.
            if (!forceRefresh) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // This call only starts the chain; each later request is issued from the previous
            // request's response callback.
            final int vehicleId = MyApplication.getInstance().getInsuredVehicleId();
            getDrivingSummary(vehicleId, 0);
            return null;
        }

        @Override
        protected void onCancelled() {
            stopRefreshing();
        }

        /**
         * Fetches the ranges one at a time: each callback stores its response, then requests
         * spanIndex + 1. With two spans this requests index 0, then index 1; index 2 equals the
         * length, so handleResponses runs. Requests never overlap.
         */
        private void getDrivingSummary(final int vehicleId, final int spanIndex) {
            if (spanIndex < SPANS.length) {
                new PortalApi().getDrivingSummary(vehicleId, SPANS[spanIndex], forceRefresh ? ResponseMode.FORCE_REFRESH : ResponseMode.AUTO, new ResponseListener() {
                    @Override
                    public void responseReceived(ServiceResponse response) {
                        responses[spanIndex] = response;
                        getDrivingSummary(vehicleId, spanIndex + 1);
                    }
                });
            } else {
                handleResponses();
            }
        }

        private void handleResponses() {
            // When the fragment is detached or the activity is finishing, the results are dropped
            // and no UI is touched.
            final Activity activity = getActivity();
            if (activity == null || activity.isFinishing())
                return;

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Cleared first, so a new refresh can start even if the loop below returns
                    // early.
                    mScoreTask = null;

                    if (getActivity() == null) {
                        stopRefreshing();
                        return;
                    }

                    DrivingSummary[] data = new DrivingSummary[responses.length];
                    for (int i = 0; i < responses.length; i++) {
                        // A failed range leaves data[i] null. The error is passed to the host,
                        // which must be a MainActivity, and that range's ScoreFragment shows a
                        // generic error message.
                        if (responses[i].isSuccess()) {
                            data[i] = (DrivingSummary) responses[i].result;
                        } else {
                            if (getActivity() == null) {
                                return;
                            }
                            ((MainActivity) getActivity()).handleServiceError(responses[i].error);
                            ScoreFragment scoreFragment = (ScoreFragment) mAdapter.getItem(i);
                            scoreFragment.setError(getResources().getString(R.string.unknown_service_error));
                        }
                    }

                    // The text views follow the page in view; if that range failed,
                    // data[pagerItem] is null and setSummaryValues shows zeros.
                    int pagerItem = mPager.getCurrentItem();

                    DrivingSummary scoreForPager = data[pagerItem];
                    setSummaryValues(scoreForPager);

                    // The adapter receives the full array, including null entries for failed
                    // ranges.
                    mAdapter.setScoreData(data);

                    stopRefreshing();
                }
            });
        }

        /**
         * Touches views, and is reached only from UI-thread callbacks: onCancelled and the
         * runnable posted in handleResponses.
         */
        private void stopRefreshing() {
            mScoreTask = null;
            mProgressBar.setVisibility(View.GONE);
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * forceRefresh is true from pull-to-refresh, which uses FORCE_REFRESH, and false from onStart
     * and vehicle changes, which use AUTO. A forced request made while a task is running is not
     * queued; the swipe spinner stays until the running task calls stopRefreshing.
     */
    private void refreshScore(boolean forceRefresh) {
        if (mScoreTask == null) {
            mScoreTask = new ScoreTask(forceRefresh);
            mScoreTask.execute();
        } else if (forceRefresh) {
            // Pull to refresh was clicked, but the task is already running.
            // Reset the UI changes for refreshing
            mProgressBar.setVisibility(View.GONE);
        }
    }

    public SwipeRefreshLayout.OnRefreshListener swipeUpListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshScore(true);
        }
    };

    /**
     * Reads the "id" of each entry in layout.items. Unknown ids are ignored. A missing key or a
     * wrong type stops parsing at that point and is logged, and any flags not yet reached keep
     * their current values.
     */
    private void loadConfig(JSONObject resultObj) {
        try {
            JSONObject layoutObj = resultObj.getJSONObject("layout");
            JSONArray itemsArray = layoutObj.getJSONArray("items");

            for (int i = 0; i < itemsArray.length(); i++) {
                JSONObject jObj = itemsArray.getJSONObject(i);
                String itemName = jObj.getString("id");

                switch (itemName) {
                    case ITEM_DRIVING_SUMMARY:
                        mSummaryEnabled = true;
                        break;
                    case ITEM_DRIVING_FEEDBACK:
                        mFeedbackEnabled = true;
                        break;
                }
            }
        } catch (JSONException e) {
            Timber.e("Error parsing layout: " + e.toString());
        }
    }
}
