/*
 * Shows a bar chart of either daily score or daily trip distance over the last N days, where N
 * comes from the checked range tab. A tab check, a tap on a selector, pull-to-refresh and a
 * vehicle-change broadcast all go through refreshData. refreshData updates the selector views,
 * then loadData builds one zero bucket per day, requests the server and adds each returned record
 * to its day's bucket before the chart or empty view is shown. The current variable is kept only
 * as the text of variableNameView. The chart is created after the first layout pass, and checking
 * the first tab at that point starts the first load.
 */
package com.veldevan.aftermarket.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.models.ScoreListItem;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.aftermarket.utils.ScpDateTimeFormatter;
import com.veldevan.portalapiclient.PortalApiClient;
import com.veldevan.portalapiclient.ServiceCallback;
import com.veldevan.portalapiclient.ServiceResponse;
import com.veldevan.portalapiclient.models.EntityList;
import com.veldevan.portalapiclient.models.ScoreInterval;
import com.veldevan.portalapiclient.models.ScoreList;
import com.veldevan.portalapiclient.models.Trip;

import java.util.ArrayList;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class HistoryFragment extends Fragment {

    /**
     * Formats the "from – to" header; xDateFormat below formats each day's x-axis label.
     */
    private final ScpDateTimeFormatter dateSpanFormat = ScpDateTimeFormatter.forPattern("dd MMM");
    private final ScpDateTimeFormatter xDateFormat = ScpDateTimeFormatter.forPattern("dd/MM");
    private View contentLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View emptyView;
    private RadioGroup tabsGroup;
    private ChartView chartView;
    private ViewGroup chartLayout;
    private TextView datesTextView;

    private TextView variableNameView;
    private TextView scoreSelectorView;
    private TextView distanceSelectorView;
    private View scoreSelectorSignView;
    private View distanceSelectorSignView;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up once here and kept in fields, because the callbacks and helpers
        // below all work on these same instances.
        rootView = inflater.inflate(R.layout.fragment_history, null);
        contentLayout = rootView.findViewById(R.id.layout_content);
        datesTextView = rootView.findViewById(R.id.tv_dates);
        emptyView = rootView.findViewById(R.id.no_data);

        tabsGroup = rootView.findViewById(R.id.rgroup_tabs);
        // Tabs are built before the listener is attached. Any later check change, including the
        // automatic one after layout, reloads the variable that is currently selected.
        setupTabs();
        tabsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                refreshData(isScoreSelected());
            }
        });

        variableNameView = rootView.findViewById(R.id.tv_variable_name);
        scoreSelectorView = rootView.findViewById(R.id.tv_score_selector);
        scoreSelectorSignView = rootView.findViewById(R.id.tv_score_selector_sign);
        distanceSelectorView = rootView.findViewById(R.id.tv_distance_selector);
        distanceSelectorSignView = rootView.findViewById(R.id.tv_distance_selector_sign);
        scoreSelectorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloads only when switching away from distance, so tapping the already active
                // variable sends no request.
                if (!isScoreSelected()) {
                    refreshData(true);
                }
            }
        });
        distanceSelectorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isScoreSelected()) {
                    refreshData(false);
                }
            }
        });

        // Pull-to-refresh reloads the current variable for the current range; loadData turns the
        // spinner on and each callback turns it off.
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(com.veldevan.surabraJac.R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData(isScoreSelected());
            }
        });

        chartLayout = rootView.findViewById(R.id.layout_chart);
        // Posted so it runs after layout, when the container has a measured width and height to
        // size the chart. chartView stays null until then. If the configuration gave no tabs,
        // nothing is checked and no load starts.
        chartLayout.post(new Runnable() {
            @Override
            public void run() {
                chartView = new ChartView(getContext(), chartLayout.getWidth(), chartLayout.getHeight(), null, null, true);
                chartView.setLayoutParams(new LinearLayout.LayoutParams(chartLayout.getWidth(), chartLayout.getHeight()));
                chartLayout.addView(chartView);
                if (tabsGroup.getChildCount() > 0)
                    tabsGroup.check(tabsGroup.getChildAt(0).getId());
            }
        });

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is registered only between onStart and onStop, so vehicle changes while the
        // fragment is stopped are not received.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(vehicleChangedReceiver, new IntentFilter("com.Scope.Driver.ACTION_VEHICLE_PICKER"));
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(vehicleChangedReceiver);
        super.onStop();
    }

    private BroadcastReceiver vehicleChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Hides the whole content until new data arrives; showEmpty makes it visible again. A
            // vehicle change always switches back to score.
            contentLayout.setVisibility(View.GONE);
            refreshData(true);
        }
    };

    /**
     * Rebuilds the range tabs from the configured map, in the map's iteration order. Only the keys
     * "days_7" and "days_30" produce a tab; any other key is skipped. Each button's id is its
     * string resource id, and its tag holds the configured day count that getSelectedDays reads
     * back.
     */
    private void setupTabs() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        tabsGroup.removeAllViews();
        Map<String, Integer> tabsMap = ConfigurationHelper.getInstance(getActivity()).getLogbook2Tabs();
        for (Map.Entry<String, Integer> entry : tabsMap.entrySet()) {
            RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.logbook_2_tab, tabsGroup, false);
            int textId = 0;
            switch (entry.getKey()) {
                case "days_7":
                    textId = R.string.days_7;
                    break;
                case "days_30":
                    textId = R.string.days_30;
                    break;
            }
            if (textId != 0) {
                radioButton.setText(getString(textId));
                radioButton.setId(textId);
                radioButton.setTag(entry.getValue());
                tabsGroup.addView(radioButton);
            }
        }
    }

    /**
     * Hides the score selector and shows the distance selector when score is the variable,
     * and the other way round otherwise.
     */
    private void invalidateSelectors(boolean isScoreVariable) {
        // The label text set here is what isScoreSelected later compares against. INVISIBLE rather
        // than GONE keeps the selectors' layout space.
        if (isScoreVariable) {
            scoreSelectorView.setVisibility(View.INVISIBLE);
            scoreSelectorSignView.setVisibility(View.INVISIBLE);
            variableNameView.setText(R.string.history_score_label);
            distanceSelectorView.setVisibility(View.VISIBLE);
            distanceSelectorSignView.setVisibility(View.VISIBLE);
        } else {
            scoreSelectorView.setVisibility(View.VISIBLE);
            scoreSelectorSignView.setVisibility(View.VISIBLE);
            variableNameView.setText(R.string.history_distance_label);
            distanceSelectorView.setVisibility(View.INVISIBLE);
            distanceSelectorSignView.setVisibility(View.INVISIBLE);
        }
    }

    private boolean isScoreSelected() {
        // The mode is derived from the label text, so any other code that changes this label also
        // changes the mode.
        return variableNameView.getText().equals(getString(R.string.history_score_label));
    }

    private void refreshData(boolean isScoreSelected) {
        // The label is updated before loading, so isScoreSelected already reports the new mode
        // while the request is in flight.
        invalidateSelectors(isScoreSelected);
        loadData(isScoreSelected, getSelectedDays());
    }

    /**
     * Each bucket's Score holds the score sum or the distance sum for its day. The range covers
     * the last `days` days and excludes today. For example, with days=7 and today the 15th, the
     * buckets are the 8th to the 14th, startDate is the 8th at 00:00 and stopDate is the 14th at
     * 23:59:59. With -1 from getSelectedDays, no buckets are built.
     */
    private void loadData(final boolean isScoreSelected, final int days) {
        PortalApiClient client = PortalApiClient.getInstance();
        DateTime today = DateTime.now();
        final ArrayList<ScoreListItem> resultList = new ArrayList<>();
        for (int i = 0; i < days; i++) {
            ScoreListItem item = new ScoreListItem();
            item.Score = 0F; //create empty group of columns per day.
            item.StartDate = today.minusDays(days - i).withTimeAtStartOfDay();
            item.dt = xDateFormat.print(item.StartDate);
            resultList.add(item);
        }
        // Tabs stay disabled until a callback arrives, so the range cannot change in the middle of
        // a request; both callbacks enable them again.
        swipeRefreshLayout.setRefreshing(true);
        enableTabs(false);
        //Request data from server:
        final DateTime startDate = today.minusDays(days).withTimeAtStartOfDay();
        final DateTime stopDate = today.minusDays(1).withTime(23, 59, 59, 0);
        if (isScoreSelected) {
            client.getScoreList(ScoreInterval.Daily, startDate, stopDate, true, true, true, new ServiceCallback<ServiceResponse<ScoreList<com.veldevan.portalapiclient.models.ScoreListItem>>>() {
                @Override
                public void onResult(ServiceResponse<ScoreList<com.veldevan.portalapiclient.models.ScoreListItem>> logs) {
                    // Skips all UI work when the fragment is no longer attached to a context.
                    if (getContext() != null) {
                        swipeRefreshLayout.setRefreshing(false);
                        enableTabs(true);
                        datesTextView.setText(getString(R.string.from_to, dateSpanFormat.print(startDate), dateSpanFormat.print(stopDate)));
                        // If the call failed or returned no list, neither the chart nor the empty
                        // view changes; only the spinner, tabs and dates above are updated.
                        if (logs.isSuccessful() && logs.getResult() != null && logs.getResult().getItemsList() != null) {
                            if (logs.getResult().getItemsList().size() > 0) {
                                // The empty view is shown when every returned score is zero, even
                                // if records exist.
                                boolean isNotEmpty = false;
                                for (com.veldevan.portalapiclient.models.ScoreListItem item : logs.getResult().getItemsList()) {
                                    if (item.getScore() != 0F) { //check if at least 1 record is not zero
                                        isNotEmpty = true;
                                    }
                                    for (ScoreListItem resultItem : resultList) {
                                        // Items are matched to buckets by calendar day, and items
                                        // on the same day are summed. For example, scores of 3.5
                                        // and 4.0 on the 10th give that bucket 7.5. Items outside
                                        // the range match no bucket and are dropped.
                                        LocalDate localDate = DateTime.parse(item.getStartDate()).toLocalDate();
                                        if (resultItem.StartDate.toLocalDate().equals(localDate)) {
                                            // adding item score to result item group
                                            resultItem.Score += item.getScore();
                                            break;
                                        }
                                    }
                                }
                                if (isNotEmpty) {
                                    // Per-bar value labels are shown only for the 7-day range.
                                    chartView.showValues(days == 7);
                                    chartView.setGradientDirection(2);
                                    chartView.setData(resultList, !isScoreSelected, true);
                                    showEmpty(false);
                                } else
                                    showEmpty(true);
                            } else
                                showEmpty(true);
                        }
                    }
                }
            });
        } else {
            client.getTripsWithEvents(startDate, stopDate, true, true, new ServiceCallback<ServiceResponse<EntityList<Trip>>>() {
                @Override
                public void onResult(ServiceResponse<EntityList<Trip>> response) {
                    if (getContext() != null) {
                        swipeRefreshLayout.setRefreshing(false);
                        enableTabs(true);
                        datesTextView.setText(getString(R.string.from_to, dateSpanFormat.print(startDate), dateSpanFormat.print(stopDate)));
                        if (response.isSuccessful() && response.getResult() != null && response.getResult().dataList != null) {
                            if (response.getResult().dataList.size() > 0) {
                                boolean isNotEmpty = false;
                                for (Trip trip : response.getResult().dataList) {
                                    // Each trip is counted on the local date of its start, so a
                                    // trip that crosses midnight adds all of its distance to the
                                    // earlier day.
                                    if (trip.getDistance() != 0D) { //check if at least 1 record is not zero
                                        isNotEmpty = true;
                                    }
                                    for (ScoreListItem resultItem : resultList) {
                                        if (resultItem.StartDate.toLocalDate().equals(trip.getStartLocalTimestamp().toLocalDate())) {
                                            // adding trip distance to result item score
                                            resultItem.Score = (float) (resultItem.Score + trip.getDistance());
                                            break;
                                        }
                                    }
                                }
                                if (isNotEmpty) {
                                    // This is the same chart setup as the score branch, except for
                                    // the gradient direction argument.
                                    chartView.showValues(days == 7);
                                    chartView.setGradientDirection(1);
                                    chartView.setData(resultList, !isScoreSelected, true);
                                    showEmpty(false);
                                } else
                                    showEmpty(true);
                            } else
                                showEmpty(true);
                        }
                    }
                }
            });
        }
    }

    private int getSelectedDays() {
        View radioCheckedView = tabsGroup.findViewById(tabsGroup.getCheckedRadioButtonId());
        // The tag is the Integer set in setupTabs; -1 is returned when no tab is checked.
        return (radioCheckedView != null) ? (int) radioCheckedView.getTag() : -1;
    }

    private void showEmpty(boolean isEmpty) {
        // Content is always made visible here, which undoes the hiding done by the vehicle-change
        // receiver.
        contentLayout.setVisibility(View.VISIBLE);
        if (isEmpty) {
            chartLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            chartLayout.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    private void enableTabs(boolean enable) {
        // Applies to every tab button currently in the group, so tabs rebuilt by setupTabs are
        // covered as well.
        for (int i = 0; i < tabsGroup.getChildCount(); i++) {
            tabsGroup.getChildAt(i).setEnabled(enable);
        }
    }
}
