/*
 * Shows the driving score of the vehicle selected in MainActivity for the current month. It draws
 * a gauge for the score, rating bars and texts for driving style, vehicle usage and driving time,
 * and animated bar rows for any other feedback items. A refresh can start from onResume, a swipe
 * or a selected-vehicle broadcast. Each one goes through refreshScore, which recomputes the period
 * dates and starts a ScoreTask unless one is already held in mScoreTask. ScoreTask sends a summary
 * request and a feedback request, runs each reply on the UI thread, and clears mScoreTask once
 * both have answered.
 */
package com.veldevan.aftermarket.app.aca;

import android.animation.ValueAnimator;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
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
import com.veldevan.aftermarket.models.DrivingFeedback;
import com.veldevan.aftermarket.models.DrivingSummary;
import com.veldevan.aftermarket.models.ResultList;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.portalapiclient.models.InsuredVehicle;

import java.util.ArrayList;
import java.util.Arrays;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Casts its host to MainActivity to read selectedVehicle, and needs onCreateView to run before
 * onResume so that selectedVehicle is already set when onResume checks it.
 */
public class ACAScoreFragment extends Fragment {

    private static final String TAG = ACAScoreFragment.class.getSimpleName();
    private ACAGaugeView mGaugeView;
    private ProgressBar mProgressBar;
    private LinearLayout feedbackLayout;
    private RatingBar drivingStyleRatingBar;
    private RatingBar vehicleUsageRatingBar;
    private TextView drivingDistanceTextView;
    private TextView drivingPeriodTextView;
    private TextView drivingPeriodDescTextView;
    private InsuredVehicle selectedVehicle;
    private LinearLayout blockingView;
    private TextView blockingTextView;
    private TextView dateTextView;
    private TextView dateEndTextView;
    /**
     * Reporting period set by setStartEndDates. ScoreTask reads both fields when it sends its
     * requests, so refreshScore computes them before starting the task.
     */
    private DateTime startDate;
    private DateTime endDate;
    /**
     * Non-null exactly while the receiver is registered with the local broadcast manager; onResume
     * and onStop use this to register and unregister it only once.
     */
    private ACAScoreFragment.InsuredVehicleChangedReceiver mInsuredVehicleChangedReceiver;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Non-null while a refresh is running. It is reset only by the task's own stopRefreshing, and
     * refreshScore starts no new task while it is set.
     */
    private ScoreTask mScoreTask = null;
    /**
     * A swipe counts as a manual refresh: the requests use FORCE_REFRESH, and the swipe layout's
     * own spinner replaces the progress bar.
     */
    public SwipeRefreshLayout.OnRefreshListener swipeUpListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refreshScore(true);
        }
    };

    /**
     * Page opened in the in-app web view by the score button.
     */
    private final static String ACA_WEB_URL = "https://www.insurer.example/pourquoi-nous/assurances/auto-connectee/comprendre-mon-score/";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_aca_score, container, false);

        blockingView = (LinearLayout) view.findViewById(R.id.blocking_screen);
        blockingTextView = (TextView) view.findViewById(R.id.blocking_textView);
        // Sets selectedVehicle, which onResume reads.
        blockingScreenCheck(false);


        mGaugeView = (ACAGaugeView) view.findViewById(R.id.gauge_view);
        dateTextView = (TextView) view.findViewById(R.id.date_textView);
        dateEndTextView = (TextView) view.findViewById(R.id.dateEnd_textView);

        mProgressBar = (ProgressBar) view.findViewById(com.veldevan.surabraJac.R.id.ProgressBar);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(com.veldevan.surabraJac.R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(swipeUpListener);
        feedbackLayout = (LinearLayout) view.findViewById(R.id.feedback_layout);
        drivingDistanceTextView = (TextView) view.findViewById(R.id.distance_value_textView);
        drivingPeriodTextView = (TextView) view.findViewById(R.id.main_driving_period_value_textView);
        drivingPeriodDescTextView = (TextView) view.findViewById(R.id.driving_feedback_value_textView);
        drivingStyleRatingBar = (RatingBar) view.findViewById(R.id.driving_style_ratingBar);
        vehicleUsageRatingBar = (RatingBar) view.findViewById(R.id.vehicle_usage_ratingBar);

        Button scoreBtn = view.findViewById(R.id.score_button);
        scoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host activity must be a CustomTransitionActionBarActivity, or this cast
                // throws when the button is tapped.
                ACAWebViewActivity.open((CustomTransitionActionBarActivity) getActivity(), getString(R.string.score_button_title), ACA_WEB_URL);
            }
        });

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();

        // The receiver is registered and a refresh started only for a vehicle with an activation
        // date. onStop unregisters whichever receiver is held here, so at most one is registered.
        if (selectedVehicle != null && selectedVehicle.getUnitActivationDate() != null) {
            // No refresh and no vehicle-change listening happen while the blocking screen for a
            // vehicle without an activation date is showing.
            refreshScore(false);
            if (mInsuredVehicleChangedReceiver == null) {
                mInsuredVehicleChangedReceiver = new ACAScoreFragment.InsuredVehicleChangedReceiver();
                // Listen for selected vehicle changes
                LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext())
                        .registerReceiver(mInsuredVehicleChangedReceiver,
                                new IntentFilter("com.Scope.Driver.ACTION_VEHICLE_PICKER"));
            }
        }

        // The timed analytics event started here is closed by the matching endTimedEvent call in
        // onStop.
        if (ConfigurationHelper.getInstance(getActivity()).isFlurryEnabled()) {
            FlurryAgent.onPageView();
            FlurryAgent.logEvent("Score Screen", true);
        }
    }


    @Override
    public void onStop() {
        super.onStop();
        if (mInsuredVehicleChangedReceiver != null) {
            // The running task is cancelled only when a receiver is held, which is only after
            // onResume saw a vehicle with an activation date.
            if (mScoreTask != null) {
                mScoreTask.cancel(true);
            }
            // Stop listening for selected vehicle changes
            LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext())
                    .unregisterReceiver(mInsuredVehicleChangedReceiver);
            mInsuredVehicleChangedReceiver = null;
        }

        if (ConfigurationHelper.getInstance(getActivity()).isFlurryEnabled()) {
            FlurryAgent.endTimedEvent("Score Screen");
        }
    }


    /**
     * Re-reads selectedVehicle from MainActivity and sets the blocking overlay. A missing
     * activation date shows the installation prompt whatever show is. Otherwise show=true shows
     * the score message, and false hides the overlay.
     */
    private void blockingScreenCheck(boolean show) {

        // getting selectedVehicle
        this.selectedVehicle = ((MainActivity) getActivity()).selectedVehicle;

        // This branch comes first, so a vehicle without an activation date keeps the installation
        // prompt even when setGaugeValue asks for the score message.
        if (selectedVehicle != null && selectedVehicle.getUnitActivationDate() == null) {
            blockingView.setVisibility(View.VISIBLE);

            String partOneBlocking = getResources().getString(R.string.blocking_screen_part1);
            String partTwoBlocking = getResources().getString(R.string.blocking_screen_part2);
            SpannableString blockingSpannable = new SpannableString(partOneBlocking + " " + partTwoBlocking);

            ForegroundColorSpan fcsBlue = new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.url_text_color));
            UnderlineSpan underlineSpan = new UnderlineSpan();
            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    Intent intent = new Intent(getActivity(), ACAInstallationTutorialActivity.class);
                    ((CustomTransitionActionBarActivity) getActivity()).startActivityWithAnimation(intent);
                }
            };

            // Without LinkMovementMethod, taps on the TextView would not reach the ClickableSpan.
            blockingTextView.setMovementMethod(LinkMovementMethod.getInstance());
            // The text is part1, a space and part2. Link, color and underline cover only part2: if
            // part1 has 10 characters, they run from index 11 to the end. Bold covers the whole
            // text.
            blockingSpannable.setSpan(clickableSpan, partOneBlocking.length() + 1, blockingSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            blockingSpannable.setSpan(fcsBlue, partOneBlocking.length() + 1, blockingSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            blockingSpannable.setSpan(underlineSpan, partOneBlocking.length() + 1, blockingSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            blockingSpannable.setSpan(boldSpan, 0, blockingSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            blockingTextView.setText(blockingSpannable, TextView.BufferType.SPANNABLE);
        } else if (show) {
            blockingView.setVisibility(View.VISIBLE);
            String scoreBlackList = getResources().getString(R.string.blocking_screen_score);

            SpannableString blockingSpannable = new SpannableString(scoreBlackList);
            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
            blockingSpannable.setSpan(boldSpan, 0, blockingSpannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            blockingTextView.setText(blockingSpannable, TextView.BufferType.SPANNABLE);
        } else {
            blockingView.setVisibility(View.GONE);
        }
    }


    /**
     * Applies a summary to the gauge. A null summary leaves the gauge visible with whatever values
     * it already had.
     */
    private void setGaugeValue(DrivingSummary summary) {
        mGaugeView.setVisibility(View.VISIBLE);
        if (summary == null) {
            // No score defined for this period of time
            // Do not display the score
            return;
        }

        mGaugeView.setArcColor(ContextCompat.getColor(getActivity(), summary.getArcColor()));
        mGaugeView.setCircleColor(ContextCompat.getColor(getActivity(), summary.getCircleColor()));

        // Color, range and target come from the summary, with the score rounded to the nearest
        // int: 72.6 becomes 73, 72.4 becomes 72.
        mGaugeView.setMinValue(summary.MinScore);
        mGaugeView.setMaxValue(summary.MaxScore);
        mGaugeView.setTargetValue(Math.round(summary.Score));

        // A negative score is read as "no score to show" and brings up the score blocking message.
        // Any score of zero or more hides the overlay, unless the vehicle lacks an activation
        // date.
        if (summary.Score < 0.0f) {
            blockingScreenCheck(true);
        } else {
            blockingScreenCheck(false);
        }
    }

    private void setDateLabel() {
        setStartEndDates();
        // The pattern puts day and short month on one line and the year on the next. The end label
        // gets four leading spaces.
        dateTextView.setText(startDate.toString(DateTimeFormat.forPattern("dd MMM\n yyyy")));
        dateEndTextView.setText("    " + endDate.toString(DateTimeFormat.forPattern("dd MMM\n yyyy")));
    }

    /**
     * The period runs from the first of the month up to yesterday at 23:59:59. On day 15, endDate
     * is day 14 at 23:59:59 and startDate is day 1 at 00:00. On day 1, yesterday is in the
     * previous month, so the whole previous month is used.
     */
    private void setStartEndDates() {
        endDate = DateTime.now();
        if (endDate.getDayOfMonth() < 2) {
            endDate = endDate.minusDays(endDate.getDayOfMonth()).withTime(23, 59, 59, 0);
        } else {
            endDate = endDate.minusDays(1).withTime(23, 59, 59, 0);
        }

        startDate = endDate.withDayOfMonth(1).withTimeAtStartOfDay();
    }

    /**
     * Dates and labels are refreshed each time, even when a task is already running and no new
     * request is sent.
     */
    private void refreshScore(boolean manual) {
        setDateLabel();
        if (mScoreTask == null) {
            mScoreTask = new ScoreTask(manual);
            mScoreTask.execute();
        } else {
            // A swipe while a task is running only hides the progress bar. The swipe spinner keeps
            // going until the running task's stopRefreshing.
            if (manual) {
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds the feedback area from items whose Key has the form name_number. Known names set
     * the rating bars or texts; any other name adds a row with an animated bar. Items with a null
     * key, no underscore or a non-digit second part are skipped.
     */
    void updateFeedback(ArrayList<DrivingFeedback> drivingFeedbackList) {
        try {
            feedbackLayout.removeAllViews();
        } catch (Exception ex) {
            Log.e(TAG, ex.getLocalizedMessage());
        }

        LayoutInflater inflater = getActivity().getLayoutInflater();

        for (int i = 0; i < drivingFeedbackList.size(); i++) {

            final DrivingFeedback drivingFeedback = drivingFeedbackList.get(i);
            if (drivingFeedback.Key == null) {
                continue;
            }

            // "DrivingStyle_4" splits into name "DrivingStyle" and value 4. "DrivingStyle" alone
            // gives a single element and is skipped.
            String keyValues[] = drivingFeedback.Key.split("_");
            if (keyValues.length <= 1 || !TextUtils.isDigitsOnly(keyValues[1])) {
                continue;
            }

            String name = keyValues[0];
            int value = Integer.parseInt(keyValues[1]);

            if (name.equals("DrivingStyle")) {
                drivingStyleRatingBar.setRating(value);
            } else if (name.equals("VehicleUsage")) {
                vehicleUsageRatingBar.setRating(value);
            } else if (name.equals("DrivingTime")) {
                // Values 0, 1 and 2 map to off-peak, peak and night. Any other value leaves the
                // previous text in place.
                if (value == 0) {
                    drivingPeriodTextView.setText(getString(R.string.off_peak));
                } else if (value == 1) {
                    drivingPeriodTextView.setText(getString(R.string.peak));
                } else if (value == 2) {
                    drivingPeriodTextView.setText(getString(R.string.night));
                }
            } else if (name.equals("Vusage")) {
                drivingPeriodDescTextView.setText(drivingFeedback.Description);
            } else {
                // Each unknown key gets its own row that fills the layout's width. Rows from
                // earlier calls were removed at the top of this method.
                View rowView = inflater.inflate(R.layout.list_row_score_data, feedbackLayout, false);
                rowView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                // Setting the data
                TextView title = rowView.findViewById(com.veldevan.surabraJac.R.id.title_textView);
                title.setText(drivingFeedback.Title);

                final SeekBar seekBar = (SeekBar) rowView.findViewById(R.id.seekBar);

                // Keep the feedback on rows that have a description
                if (!TextUtils.isEmpty(drivingFeedback.Description)) {
                    rowView.setTag(drivingFeedback);
                }

                // Ignore user touches on the seek bar
                seekBar.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View arg0, MotionEvent arg1) {
                        return true;
                    }
                });

                // Update progress bar from 0 to x
                ValueAnimator animator = ValueAnimator.ofInt(0, value);
                // The bar moves from 0 to the parsed value over one second; for value 4, progress
                // steps through 0 to 4.
                animator.setDuration(1000);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int animProgress = (Integer) animation.getAnimatedValue();
                        seekBar.setProgress(animProgress);
                    }
                });

                animator.start();

                feedbackLayout.addView(rowView);
            }
        }
    }


    /**
     * Fires when the selected vehicle changes. It re-reads the vehicle and overlay state, then
     * refreshes; the refresh sends nothing if a task is still running.
     */
    public class InsuredVehicleChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            blockingScreenCheck(false);
            refreshScore(false);
        }
    }


    /**
     * doInBackground only sends the two requests and returns. The replies come later through
     * listeners, so the task counts as finished only when both reply handlers have run, not when
     * doInBackground returns.
     */
    private class ScoreTask extends AsyncTask<Void, Void, Void> {


        // Both responses are handled on the UI thread; refreshing stops once both requests have finished
        private boolean scoreRequestFinished = false;
        private boolean feedbackRequestFinished = false;

        private final boolean forceRefresh;

        private ScoreTask(boolean force) {
            forceRefresh = force;
        }

        @Override
        protected void onPreExecute() {
            // A manual refresh already shows the swipe spinner, so the progress bar is shown only
            // for automatic refreshes.
            if (!forceRefresh) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... nup) {
            // The vehicle id comes from the application, not from selectedVehicle.
            final int vehicleId = MyApplication.getInstance().getInsuredVehicleId();

            // Getting score from api
            PortalApi portalApi = new PortalApi();
            // Manual refreshes ask for FORCE_REFRESH; other refreshes use AUTO.
            portalApi.getDrivingSummary(vehicleId, startDate, endDate, (forceRefresh ? ResponseMode.FORCE_REFRESH : ResponseMode.AUTO), new ResponseListener() {
                @Override
                public void responseReceived(final ServiceResponse response) {

                    Activity activity = getActivity();
                    // When the activity is gone or finishing, no runnable is posted, so this reply
                    // never sets its finished flag.
                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // The fragment may have been detached between posting and running.
                                // The view is then left alone, but the flag is still set so
                                // stopRefreshing can run.
                                if (getActivity() != null) {
                                    if (response.isSuccess()) {
                                        DrivingSummary drivingSummary = (DrivingSummary) response.result;
                                        setGaugeValue(drivingSummary);
                                        if (drivingSummary != null) {
                                            drivingDistanceTextView.setText(drivingSummary.formatedDistance());
                                        }
                                    } else {
                                        if (getActivity() == null) {
                                            return;
                                        }

                                        MainActivity mainActivity = (MainActivity) getActivity();
                                        mainActivity.handleServiceError(response.error);
                                    }
                                }
                                scoreRequestFinished = true;
                                if (feedbackRequestFinished) {
                                    stopRefreshing();
                                }
                            }
                        });
                    }
                }
            });

            // Getting feedback from api
            new PortalApi().getFeedback(vehicleId, DrivingSummary.Span.Custom, startDate, endDate, (forceRefresh ? ResponseMode.FORCE_REFRESH : ResponseMode.AUTO), new ResponseListener() {
                @Override
                public void responseReceived(final ServiceResponse response) {

                    Activity activity = getActivity();
                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (getActivity() != null) {
                                    if (response.isSuccess()) {
                                        ResultList list = (ResultList) response.result;
                                        // The Items array is copied into a new ArrayList before
                                        // updateFeedback walks it.
                                        ArrayList refinedList = new ArrayList<>(Arrays.asList(list.Items));
                                        updateFeedback(refinedList);
                                    } else {
                                        if (getActivity() == null) {
                                            return;
                                        }

                                        MainActivity mainActivity = (MainActivity) getActivity();
                                        mainActivity.handleServiceError(response.error);
                                    }
                                }

                                feedbackRequestFinished = true;
                                if (scoreRequestFinished) {
                                    stopRefreshing();
                                }
                            }
                        });
                    }
                }
            });

            return null;
        }


        @Override
        protected void onCancelled() {
            // Cancellation from onStop also clears mScoreTask and both loading indicators.
            stopRefreshing();
        }

        private void stopRefreshing() {
            // A task that is no longer the current one must not clear the indicators or the
            // reference of a newer task.
            if (mScoreTask != this) {
                return;
            }
            mScoreTask = null;
            mProgressBar.setVisibility(View.GONE);
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

}
