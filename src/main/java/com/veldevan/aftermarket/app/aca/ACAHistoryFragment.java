/*
 * Shows a driving-score history screen: a gauge for last month's score, a six-month score chart
 * and cashback figures. One background task fills all of these by firing four portal requests and
 * posting each answer back to the UI thread. onCreateView finds the views and then posts a
 * runnable that builds the chart once its layout has a size and issues the first refresh. Later
 * refreshes come from onResume, from pull-to-refresh and from a local vehicle-change broadcast.
 * The mHistoryTask field stops a second task from starting while one is outstanding, and
 * stopRefreshing clears it. An overlay covers the screen when the selected vehicle has no unit
 * activation date or the score is negative.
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
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import com.veldevan.aftermarket.models.Cashback;
import com.veldevan.aftermarket.models.DrivingSummary;
import com.veldevan.aftermarket.models.ScoreList;
import com.veldevan.aftermarket.models.ScoreListItem;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.portalapiclient.models.InsuredVehicle;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class ACAHistoryFragment extends Fragment {
    /**
     * Bounds of the previous calendar month, recomputed by setStartEndDates on every refresh and
     * read by the background task for the driving-summary request.
     */
    private DateTime startDate;
    private DateTime endDate;
    private TextView mStartDateTextView;
    private TextView mEndDateTextView;
    /**
     * Pull-to-refresh first re-reads the selected vehicle and updates the overlay, then refreshes
     * in FORCE_REFRESH mode instead of AUTO, which also skips the progress bar because the swipe
     * layout is already showing its own indicator.
     */
    public SwipeRefreshLayout.OnRefreshListener swipeUpListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            blockingScreenCheck(false);
            refresh(true);
        }
    };
    /**
     * Non-null while a history task is outstanding; refresh starts no new task until
     * stopRefreshing sets it back to null.
     */
    private HistoryAsyncTask mHistoryTask;
    /**
     * Copied from MainActivity by blockingScreenCheck; onResume registers the receiver and
     * refreshes only when this vehicle has an activation date.
     */
    private InsuredVehicle selectedVehicle;
    private ACAGaugeView mGaugeView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressBar mProgressBar;
    private TextView mCashbackTextView;
    private LinearLayout blockingView;
    private TextView blockingTextView;
    private TextView mCashbackReportTextView;
    /**
     * Created in the runnable posted from onCreateView, so it stays null until the chart layout
     * has been laid out.
     */
    private ACAChartView chartView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_aca_history, container, false);
        blockingView = view.findViewById(R.id.blocking_screen);
        blockingTextView = view.findViewById(R.id.blocking_textView);

        // Must run after blockingView and blockingTextView are found. It also sets
        // selectedVehicle, which onResume checks.
        blockingScreenCheck(false);

        mProgressBar = (ProgressBar) view.findViewById(com.veldevan.surabraJac.R.id.ProgressBar);
        mGaugeView = (ACAGaugeView) view.findViewById(R.id.gauge_view);
        mStartDateTextView = (TextView) view.findViewById(R.id.text_span_start);
        mEndDateTextView = (TextView) view.findViewById(R.id.text_span_end);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(com.veldevan.surabraJac.R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(swipeUpListener);
        mCashbackTextView = (TextView) view.findViewById(R.id.tv_cashback);
        mCashbackReportTextView = (TextView) view.findViewById(R.id.tv_cashback_report);

        final LinearLayout chartLayout = (LinearLayout) view.findViewById(R.id.chart_layout);

        // Posting defers chart creation until after layout, when chartLayout reports its real
        // width and height, and the chart is sized to exactly that area; the first load is issued
        // only once chartView exists, because the response listeners write to it.
        chartLayout.post(new Runnable() {
            @Override
            public void run() {
                chartView = new ACAChartView(ACAHistoryFragment.this.getContext(), chartLayout.getWidth(), chartLayout.getHeight(), ACAHistoryFragment.this.getString(R.string.graph_title), ACAHistoryFragment.this.getString(R.string.graph_subtitle), true);
                chartView.setLayoutParams(new LinearLayout.LayoutParams(chartLayout.getWidth(), chartLayout.getHeight()));
                chartLayout.addView(chartView);
                refresh(false);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onStop unregisters whichever receiver is held here, so at most one is registered at a
        // time.
        if (selectedVehicle != null && selectedVehicle.getUnitActivationDate() != null) {
            if (mInsuredVehicleChangedReceiver == null) {
                mInsuredVehicleChangedReceiver = new InsuredVehicleChangedReceiver();
                LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext()).registerReceiver(mInsuredVehicleChangedReceiver,
                        new IntentFilter("com.Scope.Driver.ACTION_VEHICLE_PICKER"));
            }
            // Until chartView exists, the posted layout runnable issues the first refresh.
            if (chartView != null) {
                refresh(false);
            }
        }

        // Starts a timed analytics event that onStop ends with the same name.
        if (ConfigurationHelper.getInstance(getActivity()).isFlurryEnabled()) {
            FlurryAgent.onPageView();
            FlurryAgent.logEvent("Score History Screen", true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Setting the field back to null lets the next onResume register a fresh receiver.
        if (mInsuredVehicleChangedReceiver != null) {
            LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext()).unregisterReceiver(mInsuredVehicleChangedReceiver);
            mInsuredVehicleChangedReceiver = null;
        }

        if (ConfigurationHelper.getInstance(getActivity()).isFlurryEnabled()) {
            FlurryAgent.endTimedEvent("Score History Screen");
        }
    }

    /**
     * Method for handling blocking screen behaviour
     * @param visibile - shows the score not ready screen when the unit is activated
     */
    private void blockingScreenCheck(final boolean visibile) {
        // While detached, it returns at once and leaves both selectedVehicle and the overlay
        // unchanged.
        if (getActivity() == null) return;

        // The host activity must be a MainActivity; the vehicle is re-read on every call, so a
        // change made elsewhere is picked up.
        selectedVehicle = ((MainActivity) getActivity()).selectedVehicle;
        // A selected vehicle without an activation date always gets the installation prompt,
        // whatever visibile says; otherwise, including when no vehicle is selected, the flag alone
        // decides between the score-not-ready text and hiding the overlay.
        if (selectedVehicle != null && selectedVehicle.getUnitActivationDate() == null) {
            blockingView.setVisibility(View.VISIBLE);
            String firstpart = getResources().getString(R.string.blocking_screen_part1);
            String secondpart = getResources().getString(R.string.blocking_screen_part2);
            String fullText = firstpart + " " + secondpart;
            SpannableString installationText = new SpannableString(fullText);

            ForegroundColorSpan clickSpanColor = new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.url_text_color));
            UnderlineSpan clickSpanUnderline = new UnderlineSpan();
            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    Intent homeIntent = new Intent(getActivity(), ACAInstallationTutorialActivity.class);
                    if (getActivity() != null) {
                        ((CustomTransitionActionBarActivity) getActivity()).startActivityWithAnimation(homeIntent);
                    }
                }
            };

            // LinkMovementMethod is what lets the ClickableSpan receive taps on the text view.
            blockingTextView.setMovementMethod(LinkMovementMethod.getInstance());
            // Link, colour and underline start at firstpart.length() + 1 to skip the joining
            // space, so they cover only the second part, while bold covers everything; for example
            // a 10-character first part and an 8-character second part give length 19 and a link
            // range from 11 to 19.
            installationText.setSpan(clickableSpan, firstpart.length() + 1, installationText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            installationText.setSpan(clickSpanColor, firstpart.length() + 1, installationText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            installationText.setSpan(clickSpanUnderline, firstpart.length() + 1, installationText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            installationText.setSpan(boldSpan, 0, installationText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            blockingTextView.setText(installationText, TextView.BufferType.SPANNABLE);
        } else if (visibile) {
            blockingView.setVisibility(View.VISIBLE);
            String fullText = getResources().getString(R.string.blocking_screen_score_history);
            SpannableString text = new SpannableString(fullText);
            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
            text.setSpan(boldSpan, 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            blockingTextView.setText(text, TextView.BufferType.SPANNABLE);
        } else {
            blockingView.setVisibility(View.GONE);
        }
    }

    /**
     * Method for refreshing data
     */
    private void refresh(boolean forceRefresh) {
        // Dates are recomputed and the labels redrawn on every call, even when a task is already
        // running.
        setDateLabel();

        // While a task is outstanding, no new one starts; a forced call then only hides the
        // progress bar and leaves the swipe indicator for stopRefreshing to end.
        if (mHistoryTask == null) {
            mHistoryTask = new HistoryAsyncTask(this, forceRefresh);
            mHistoryTask.execute();
        } else {
            if (forceRefresh) {
                mProgressBar.setVisibility(View.GONE);
            }
        }

    }

    private void setDateLabel() {
        setStartEndDates();
        mStartDateTextView.setText(startDate.toString(DateTimeFormat.forPattern("dd MMM yyyy")));
        mEndDateTextView.setText(endDate.toString(DateTimeFormat.forPattern("dd MMM yyyy")));
    }

    private void setStartEndDates() {
        // Subtracting today's day-of-month from today lands on the last day of the previous month:
        // on day 15, minus 15 days gives the previous month's last day at 23:59:59, and startDate
        // becomes day 1 of that month at midnight.
        endDate = DateTime.now().withTime(23, 59, 59, 0).minusDays(DateTime.now().getDayOfMonth());
        startDate = endDate.withDayOfMonth(1).withTimeAtStartOfDay();
    }

    /**
     * The gauge is made visible even when the summary is null or the fragment is detached;
     * colours, range, value and the overlay are updated only when both are present.
     */
    private void setGaugeValue(DrivingSummary drivingSummary) {
        mGaugeView.setVisibility(View.VISIBLE);
        if (drivingSummary == null) return;
        if (getActivity() == null) return;
        mGaugeView.setArcColor(ContextCompat.getColor(getActivity(), drivingSummary.getArcColor()));
        mGaugeView.setCircleColor(ContextCompat.getColor(getActivity(), drivingSummary.getCircleColor()));
        mGaugeView.setMinValue(drivingSummary.MinScore);
        mGaugeView.setMaxValue(drivingSummary.MaxScore);
        // The score is floored before it becomes the target, so 72.8 shows as 72.
        mGaugeView.setTargetValue(Double.valueOf(Math.floor(drivingSummary.Score)).floatValue());
        // A negative score means no score yet and shows the not-ready overlay; any other score
        // hides it unless the vehicle lacks an activation date.
        if (drivingSummary.Score < 0) {
            // Show score not ready screen
            blockingScreenCheck(true);
        } else {
            // Hiding score not ready screen, if it was possibly displayed earlier
            blockingScreenCheck(false);
        }
    }

    /**
     * Holds the fragment only through a WeakReference, so a pending task does not keep a removed
     * fragment reachable; doInBackground only issues four requests and returns, and the work
     * finishes in their listeners.
     */
    private static class HistoryAsyncTask extends AsyncTask<Void, Void, Void> {

        private final boolean forceRefresh;

        private WeakReference<ACAHistoryFragment> fragmentReference;

        private HistoryAsyncTask(ACAHistoryFragment fragment, boolean forceRefresh) {
            fragmentReference = new WeakReference<>(fragment);
            this.forceRefresh = forceRefresh;
        }

        @Override
        protected void onPreExecute() {
            // Only non-forced loads show the progress bar; forced loads come from pull-to-refresh,
            // whose own spinner is already running.
            if (!forceRefresh) {
                ACAHistoryFragment fragment = fragmentReference.get();
                if (fragment == null || fragment.isRemoving()) return;
                fragment.mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The id from getInsuredVehicleId goes to the summary and both cashback requests, but
            // not to the score-list request.
            int insurerId = MyApplication.getInstance().getInsuredVehicleId();
            // The fragment is resolved once here, and from then on the listeners below hold it
            // strongly until they have run.
            final ACAHistoryFragment fragment = fragmentReference.get();
            if (fragment == null || fragment.isRemoving()) return null;
            // Request driving summary
            new PortalApi().getDrivingSummary(insurerId, fragment.startDate, fragment.endDate, forceRefresh ? ResponseMode.FORCE_REFRESH : ResponseMode.AUTO, new ResponseListener() {
                @Override
                public void responseReceived(final ServiceResponse response) {
                    // Each listener checks the activity before posting to the UI thread and checks
                    // again inside the runnable, since the fragment may detach between the two.
                    final Activity activity = fragment.getActivity();
                    if (activity == null || activity.isFinishing()) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (fragment.getActivity() != null) {
                                // On success the summary drives the gauge and the overlay; on
                                // failure MainActivity handles the error, and this listener never
                                // calls stopRefreshing.
                                if (response.isSuccess()) {
                                    DrivingSummary drivingSummary = (DrivingSummary) response.result;
                                    fragment.setGaugeValue(drivingSummary);
                                }
                                else {
                                    if (fragment.getActivity() != null) {
                                        ((MainActivity)fragment.getActivity()).handleServiceError(response.error);
                                    }
                                }
                            }
                        }
                    });
                }
            });
            // Request scorelist for last 6 months
            DateTime endDateTime = DateTime.now().withTimeAtStartOfDay().minus(1);
            // The range runs from day 1 of the month six months back to one millisecond before
            // today's midnight; on day 10 of month M it spans day 1 of M-6 to the end of day 9 of
            // M, and on day 1 of M it ends with the previous month.
            DateTime startDateTime = endDateTime.withDayOfMonth(1).minusMonths(6).withTimeAtStartOfDay();
            new PortalApi().getScoreList(DrivingSummary.Span.Custom, ScoreListItem.Interval.Monthly, startDateTime, endDateTime, false, forceRefresh ? ResponseMode.FORCE_REFRESH : ResponseMode.AUTO, new ResponseListener() {
                @Override
                public void responseReceived(ServiceResponse response) {
                    // Failures and missing items are ignored here: no error is shown and this
                    // listener does not call stopRefreshing.
                    if (response.isSuccess()) {
                        final ScoreList result = (ScoreList) response.result;
                        if (result != null && result.Items != null){
                            final Activity activity = fragment.getActivity();
                            if (activity == null || activity.isFinishing()) return;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The items array is copied into an ArrayList because that is
                                    // the type the chart's setData takes.
                                    ArrayList<ScoreListItem> items = new ArrayList<>(Arrays.asList((ScoreListItem[]) result.Items));
                                    fragment.chartView.setData(items, true, false);
                                }
                            });
                        }
                    }
                }
            });
            // Request cashbacks
            new PortalApi().getAllCashbacks(insurerId, forceRefresh ? ResponseMode.FORCE_REFRESH : ResponseMode.AUTO, new ResponseListener() {
                @Override
                public void responseReceived(final ServiceResponse response) {
                    final Activity activity = fragment.getActivity();
                    if (activity == null || activity.isFinishing()) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (fragment.getActivity() != null) {
                                if (response.isSuccess()) {

                                    List<Cashback> list = (List<Cashback>) response.result;
                                    // Newest cashback first
                                    Collections.sort(list, new Comparator<Cashback>() {
                                        public int compare(Cashback c1, Cashback c2) {
                                            return c2.StartDate.compareTo(c1.StartDate);
                                        }
                                    });
                                    if (!list.isEmpty()) {
                                        float cashbackForGraph = 0.0f;
                                        DateTime reportDate = null;
                                        // The cashback text starts at 0 and is overwritten only by
                                        // an entry whose start month is last month.
                                        fragment.mCashbackTextView.setText(fragment.getString(R.string.cashback_text, 0));
                                        for (Cashback cb : list) {
                                            // The list is sorted newest first, so after the loop
                                            // reportDate holds the start date of the oldest entry.
                                            reportDate = cb.StartDate;
                                            int currentMonth = new DateTime().getMonthOfYear();
                                            // For graph show cashback only prior current month
                                            if (cb.StartDate.getMonthOfYear() != currentMonth) {
                                                // Each amount is truncated to int before it is
                                                // added, so 12.7 and 3.9 add up to 15.
                                                cashbackForGraph += (int) cb.Cashback;
                                            }
                                            int lastMonth = (currentMonth == 1) ? 12 : currentMonth - 1;  //If current month is January, set to December
                                            // Only the month of the year is compared, not the
                                            // year; if several entries match, the last one the
                                            // loop visits, which is the oldest, sets the text.
                                            if (cb.StartDate.getMonthOfYear() == lastMonth) {
                                                fragment.mCashbackTextView.setText(fragment.getString(R.string.cashback_text, (int) cb.Cashback));
                                            }
                                        }
                                        if(reportDate != null) {
                                            SimpleDateFormat simpleDateformat = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
                                            // The date is formatted as short month and year in the
                                            // device locale and upper-cased, then passed with the
                                            // chart total into an HTML string resource.
                                            String newestCashbackDate = simpleDateformat.format(reportDate.toDate()).toUpperCase();
                                            Spanned s = Html.fromHtml(fragment.getString(R.string.history_cashback_info_text, newestCashbackDate, (int) cashbackForGraph));
                                            fragment.mCashbackReportTextView.setText(s);
                                            fragment.mCashbackReportTextView.setVisibility(View.VISIBLE);
                                        }
                                        else {
                                            fragment.mCashbackReportTextView.setVisibility(View.GONE);
                                        }
                                        // The chart gets the full list here and the single latest
                                        // cashback from the getCashback listener, with each call
                                        // passing null for the other argument.
                                        fragment.chartView.setCashbacks(list, null);
                                }
                                } else {
                                    if (fragment.getActivity() == null) {
                                        return;
                                    }
                                    ((MainActivity)fragment.getActivity()).handleServiceError(response.error);
                                }
                                // Both cashback listeners end here, so the first of them to arrive
                                // clears mHistoryTask and stops the spinners, which lets the next
                                // refresh start a new task.
                                stopRefreshing();
                            }
                        }
                    });

                }
            });
            // Request latest cashback
            new PortalApi().getCashback(insurerId, forceRefresh ? ResponseMode.FORCE_REFRESH : ResponseMode.AUTO, new ResponseListener() {
                @Override
                public void responseReceived(final ServiceResponse response) {
                    final Activity activity = fragment.getActivity();
                    if (activity == null || activity.isFinishing()) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (fragment.getActivity() != null) {
                                if (response.isSuccess()) {
                                    final Cashback cashback = (Cashback) response.result;
                                    fragment.chartView.setCashbacks(null, cashback);

                                }
                                else {
                                    if (fragment.getActivity() == null) {
                                        return;
                                    }
                                    ((MainActivity)fragment.getActivity()).handleServiceError(response.error);
                                }
                                stopRefreshing();
                            }
                        }
                    });

                }
            });
            // The task returns as soon as the requests are issued and counts as outstanding until
            // a cashback listener or onCancelled calls stopRefreshing.
            return null;
        }

        @Override
        protected void onCancelled() {
            stopRefreshing();
        }

        private void stopRefreshing() {
            ACAHistoryFragment fragment = fragmentReference.get();
            // While the fragment is being removed nothing is reset, including mHistoryTask.
            if (fragment == null || fragment.isRemoving()) return;
            fragment.mHistoryTask = null;
            fragment.mProgressBar.setVisibility(View.GONE);
            fragment.mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Receiver for selected vehicle changed
     */
    private InsuredVehicleChangedReceiver mInsuredVehicleChangedReceiver;

    /**
     * Registered in onResume for the vehicle-picker action and unregistered in onStop; each
     * broadcast triggers a non-forced refresh, which only redraws the date labels while a task is
     * still outstanding.
     */
    public class InsuredVehicleChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh(false);
        }
    }
}
