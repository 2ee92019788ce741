/*
 * Shows the user's driving feedback as a refreshable list, fetched for either a single chosen day
 * or a configured date range. Configuration picks one of two headers: day arrows and a date
 * picker, or a row of range buttons. Any date change, range change, swipe, vehicle-change
 * broadcast or return to view calls refresh, which replaces the one tracked FeedbackTask. The task
 * calls PortalApi on a background thread; its listener posts the result to the UI thread. There
 * the list is cleared and rebuilt, or the empty layout is shown. The selected date and insured
 * vehicle come from MyApplication, so they are shared with the rest of the app.
 */
package com.veldevan.aftermarket.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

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
import com.veldevan.aftermarket.app.dialogs.DatePickerFragment;
import com.veldevan.aftermarket.models.DrivingFeedback;
import com.veldevan.aftermarket.models.DrivingSummary;
import com.veldevan.aftermarket.models.DrivingSummary.Span;
import com.veldevan.aftermarket.models.ResultList;
import com.veldevan.aftermarket.utils.ConfigurationHelper;

import java.util.ArrayList;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import timber.log.Timber;

/**
 * Fragment that also receives the chosen date from a child DatePickerFragment through the Listener
 * callback.
 */
public class FeedbackFragment extends Fragment implements DatePickerFragment.Listener
{
    /**
     * Root view from onCreateView; stays null until then, so the code that reaches views checks it
     * or runs only after creation.
     */
    private View mView;
    /**
     * The one request whose response is applied; every other response is dropped. Set to null once
     * handled, cancelled or when the view is destroyed.
     */
    private FeedbackTask mFeedbackTask;
    /**
     * This layout and mSwipeRefreshEmptyLayout form a pair: the list layout is shown when there
     * are items, the empty one otherwise, never both.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SwipeRefreshLayout mSwipeRefreshEmptyLayout;
    private ProgressBar mProgressBar;
    /**
     * Index into the configured range list, and also the id of the checked range button, since
     * setupRanges gives each button its index as id.
     */
    private int selectedSegment = 0;

    /**
     * Passes true so refresh leaves the progress bar hidden, because the swipe spinner is already
     * showing; responseReceived stops both spinners.
     */
    public SwipeRefreshLayout.OnRefreshListener swipeUpListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            refresh(true);
        }
    };

    /**
     * Read once per view creation. "DatePicker" and "DateRanges" choose a header here; refresh and
     * FeedbackTask treat any value other than "DateRanges" as single-day mode.
     */
    private String datePickerType;

    public FeedbackFragment()
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.fragment_feedback, container, false);
        mProgressBar = mView.findViewById(com.veldevan.surabraJac.R.id.ProgressBar);
        // Must be set before refresh runs, and before setupRanges, which can trigger a refresh
        // through the range listener.
        datePickerType = ConfigurationHelper.getInstance(getActivity()).getFeedbackDatePickerType();
        if(datePickerType.equals("DatePicker")){
            mView.findViewById(R.id.date_header).setVisibility(View.VISIBLE);
            mView.findViewById(R.id.segmented_control).setVisibility(View.GONE);
            setDateText();

            mView.findViewById(R.id.date_text_view).setOnClickListener(onDateClickListener);
            mView.findViewById(R.id.previous_date).setOnClickListener(previousDateListener);
            mView.findViewById(R.id.next_date).setOnClickListener(nextDateListener);
        }else if(datePickerType.equals("DateRanges")){
            mView.findViewById(R.id.date_header).setVisibility(View.GONE);
            mView.findViewById(R.id.segmented_control).setVisibility(View.VISIBLE);
            setupRanges();
        }

        // Both layouts share one listener, so a swipe on the empty state also reloads.
        mSwipeRefreshLayout = mView.findViewById(com.veldevan.surabraJac.R.id.swipe_refresh_layout);
        mSwipeRefreshEmptyLayout = mView.findViewById(com.veldevan.surabraJac.R.id.swipe_refresh_layout_empty);
        mSwipeRefreshLayout.setOnRefreshListener(swipeUpListener);
        mSwipeRefreshEmptyLayout.setOnRefreshListener(swipeUpListener);
        return mView;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Loads every time the fragment starts, not only on first creation, so data is fresh after
        // returning from another screen.
        refresh(false);

        if(ConfigurationHelper.getInstance(getActivity()).isFlurryEnabled()){
            FlurryAgent.onPageView();
            // Passing true starts a timed event; the endTimedEvent call in onStop with the same
            // name closes it.
            FlurryAgent.logEvent("Feedback Screen", true);
        }
    }

    @Override
    public void onStop(){
        super.onStop();
        if(ConfigurationHelper.getInstance(getActivity()).isFlurryEnabled()){
            FlurryAgent.endTimedEvent("Feedback Screen");
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registered in onResume and unregistered in onPause, so vehicle changes only trigger
        // reloads while the fragment is in the foreground.
        registerVehicleChangeReceiver();
    }

    private InsuredVehicleChangedReceiver mInsuredVehicleChangedReceiver;

    private void registerVehicleChangeReceiver()
    {
        // A new receiver is created on each resume; onPause unregisters that same instance through
        // the field.
        mInsuredVehicleChangedReceiver = new InsuredVehicleChangedReceiver();
        LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext()).registerReceiver(mInsuredVehicleChangedReceiver, new IntentFilter("com.Scope.Driver.ACTION_VEHICLE_PICKER"));
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Uses the application context's LocalBroadcastManager, the same instance it was
        // registered with.
        LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext()).unregisterReceiver(mInsuredVehicleChangedReceiver);
    }

    @Override
    public void onDestroyView()
    {
        // Cancelling and clearing the field means a response that arrives later fails the identity
        // check in responseReceived and does not touch destroyed views.
        if (mFeedbackTask != null)
            mFeedbackTask.cancel(true);
        mFeedbackTask = null;
        super.onDestroyView();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // The mView check skips calls made before onCreateView, when refresh would have no views
        // to update.
        if(isVisibleToUser && mView != null)
            refresh(false);
    }

    public View.OnClickListener previousDateListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // Steps one day back from the shared selected date. Moves that land before the start
            // of today minus six months are ignored.
            DateTime newDate = MyApplication.getInstance().getSelectedDate().minusDays(1);
            // For example, if today starts at midnight on day D, any date earlier than D minus six
            // months is rejected and the selection stays as it is.
            if (newDate.isBefore(DateTime.now().withTimeAtStartOfDay().minusMonths(6).getMillis()))
                return;

            setDate(newDate);
        }
    };

    public View.OnClickListener nextDateListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // A move is rejected if the new date is later than the start of today. So if today's
            // midnight is selected, plus one day gives tomorrow's midnight, which is rejected, and
            // today remains the last day reachable.
            DateTime newDate = MyApplication.getInstance().getSelectedDate().plusDays(1);
            if (newDate.getMillis() > DateTime.now().withTimeAtStartOfDay().getMillis())
                return;

            setDate(newDate);
        }
    };

    View.OnClickListener onDateClickListener = new View.OnClickListener()
    {
        public void onClick(View view)
        {
            showDatePopup();
        }
    };

    /**
     * The picker reports back through onDateSet, because this fragment implements
     * DatePickerFragment.Listener and the dialog is shown from the child manager.
     */
    private void showDatePopup()
    {
        DatePickerFragment datePicker = new DatePickerFragment();
        datePicker.show(getChildFragmentManager(), "datePicker");
    }

    @Override
    public void onDateSet(String tag, int year, int month, int day)
    {
        // Joda months run from 1 to 12, so the reported month is shifted by one: month 0 becomes
        // Joda month 1. The time is set to midnight, the same boundary the arrow limits compare
        // against.
        DateTime mDateTime = new DateTime(year, month + 1, day, 0, 0);
        setDate(mDateTime);
    }

    /**
     * Stores the date app-wide and reloads; refresh also redraws the header text in single-day
     * mode.
     */
    private void setDate(DateTime selected)
    {
        MyApplication.getInstance().setSelectedDate(selected);
        refresh(false);
    }

    private void setDateText() {
        DateTime date = MyApplication.getInstance().getSelectedDate();
        final DateTimeFormatter longDatefmt = DateTimeFormat.longDate();
        ((TextView)mView.findViewById(R.id.date_text_view)).setText(date.toString(longDatefmt));
        // The next arrow appears only when the selected date is before today's start, matching the
        // limit in nextDateListener.
        if(date.isBefore(DateTime.now().withTimeAtStartOfDay())){
            mView.findViewById(R.id.next_date).setVisibility(View.VISIBLE);
        }else{
            mView.findViewById(R.id.next_date).setVisibility(View.GONE);
        }
    }

    /**
     * Builds one radio button per configured range name. Each button gets a label, its list index
     * as id, and the raw name as tag.
     */
    private void setupRanges(){
        ArrayList<String> ranges=  ConfigurationHelper.getInstance(getActivity()).getFeedbackDateRanges();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final RadioGroup segmentedControl = mView.findViewById(R.id.segmented_control);
        segmentedControl.setOnCheckedChangeListener(segmentedCheckedListener);

        // With a single range there is nothing to choose, so the control is hidden, but its button
        // is still added and checked so refresh has an index.
        if(ranges.size() == 1){
            mView.findViewById(R.id.segmented_control).setVisibility(View.GONE);
        }

        String mSelectedRange = ConfigurationHelper.getInstance(getActivity()).getFeedbackDateRangeSelected();

        for(int i = 0; i < ranges.size(); i++){
            String tag = ranges.get(i);
            RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.tab_switch, segmentedControl, false);

            // Names other than the five listed fall back to Day, and their button is labelled with
            // the raw name.
            DrivingSummary.Span span = DrivingSummary.Span.Day;
            switch(tag){
                case "Week" :
                    span = DrivingSummary.Span.Week;
                    break;
                case "Month" :
                    span = DrivingSummary.Span.Month;
                    break;
                case "Quarter" :
                    span = DrivingSummary.Span.Quarter;
                    break;
                case "HalfYear" :
                    span = DrivingSummary.Span.HalfYear;
                    break;
                case "Year" :
                    span = DrivingSummary.Span.Year;
                    break;

            }
            switch(span){
                case Week:
                    radioButton.setText(getResources().getString(R.string.this_week));
                    break;
                case Month:
                    radioButton.setText(getResources().getString(R.string.this_month));
                    break;
                case Quarter:
                    radioButton.setText(getResources().getString(R.string.quarter));
                    break;
                case HalfYear:
                    radioButton.setText(getResources().getString(R.string.half_year));
                    break;
                case Year:
                    radioButton.setText(getResources().getString(R.string.twelve_months));
                    break;
                default:
                    radioButton.setText(tag);
                    break;

            }

            // Using the index as id lets segmentedCheckedListener pass checkedId straight to
            // refresh as an index into the same list.
            radioButton.setId(i);
            radioButton.setTag(tag);
            if(tag.equals(mSelectedRange)){
                radioButton.setChecked(true);
            }
            segmentedControl.addView(radioButton);
        }
        // If no name matched the saved selection, the first range is checked. Checking goes
        // through segmentedCheckedListener, which sets selectedSegment and refreshes.
        if(segmentedControl.getCheckedRadioButtonId() == -1)
            segmentedControl.check(0);
    }

    /**
     * Appends one row per item to feedback_layout. The caller clears the layout first with
     * resetFeedback, so rows are not duplicated across reloads.
     */
    private void addFeedbackItems(DrivingFeedback[] feedbackItems)
    {
        LinearLayout feedbackLayout = mView.findViewById(R.id.feedback_layout);
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // A null or empty array switches to the empty layout; no rows are added.
        if(feedbackItems == null || feedbackItems.length <= 0){
            mSwipeRefreshEmptyLayout.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.setVisibility(View.GONE);
        }
        else
        {
            for (DrivingFeedback item : feedbackItems)
            {
                LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.feedback_item, feedbackLayout, false);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layout.setLayoutParams(layoutParams);

                TextView titleTextView = layout.findViewById(R.id.title);
                titleTextView.setText(item.Title);

                TextView bodyTextView = layout.findViewById(R.id.body);
                bodyTextView.setText(item.Description);

                ImageView drawable =layout.findViewById(R.id.image);

                // A null key leaves the row's default image. A key with no match sets a null
                // drawable, which clears it.
                if(item.Key != null) {
                    drawable.setImageDrawable(getDrawableFromKey(item.Key));
                }

                // The link view is only shown for non-empty values that URLUtil accepts as a URL;
                // otherwise it keeps its layout visibility.
                if(!TextUtils.isEmpty(item.References) && URLUtil.isValidUrl(item.References)) {
                    TextView link =layout.findViewById(R.id.link);
                    link.setVisibility(View.VISIBLE);
                    link.setTag(item.References);
                    link.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The URL is read back from the view's tag rather than from the loop
                            // variable, so each row opens its own link.
                            String url = (String)view.getTag();
                            try {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(browserIntent);
                            }catch (ActivityNotFoundException e){
                                // If no app can open the URL, a toast is shown and the URL is
                                // logged instead of the fragment crashing.
                                Toast.makeText(getActivity(), getString(R.string.toast_link_open_failed), Toast.LENGTH_LONG).show();
                                Timber.e("Could not open link " + url);
                            }
                        }
                    });
                }

                feedbackLayout.addView(layout);

            }
            // Reached only when at least one row was added, so the list layout is shown.
            mSwipeRefreshEmptyLayout.setVisibility(View.GONE);
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Wraps the whole current text in a single URLSpan pointing to "#", so the text is styled as a
     * link.
     */
    public void makeTextViewHyperlink(TextView tv) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(tv.getText());
        ssb.setSpan(new URLSpan("#"), 0, ssb.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(ssb, TextView.BufferType.SPANNABLE);
    }

    /**
     * Removes every row added by addFeedbackItems, so the next result starts from an empty list.
     */
    private void resetFeedback()
    {
        LinearLayout feedbackLayout = mView.findViewById(R.id.feedback_layout);
        feedbackLayout.removeAllViews();
    }

    /**
     * The userTriggered flag only controls the progress bar. The period to load is taken from
     * selectedSegment in range mode, or from the shared selected date otherwise.
     */
    private void refresh(boolean userTriggered)
    {
        if(datePickerType.equals("DateRanges")){
            ArrayList<String> ranges = ConfigurationHelper.getInstance(getActivity()).getFeedbackDateRanges();
            DrivingSummary.Span span = DrivingSummary.Span.Day;
            // The configured list is read again, and the segment index picks its name. For
            // example, with ranges Week and Month and selectedSegment 1, the tag is Month and the
            // span is Span.Month.
            String tag = ranges.get(selectedSegment);
            switch(tag){
                case "Week" :
                    span = DrivingSummary.Span.Week;
                    break;
                case "Month" :
                    span = DrivingSummary.Span.Month;
                    break;
                case "Quarter" :
                    span = DrivingSummary.Span.Quarter;
                    break;
                case "HalfYear" :
                    span = Span.HalfYear;
                    break;
                case "Year" :
                    span = DrivingSummary.Span.Year;
                    break;
            }
            // Only one request is tracked at a time: a new refresh replaces any request still
            // running, and responses from replaced requests are ignored.
            if (mFeedbackTask != null)
                mFeedbackTask.cancel(true);
            // A swipe already shows its own spinner, so the progress bar is only shown for
            // refreshes the user did not start by swiping.
            if(!userTriggered)
                mProgressBar.setVisibility(View.VISIBLE);
            mFeedbackTask = new FeedbackTask(span);
            mFeedbackTask.execute();

        }else{
            // The header text is updated before the request, so it shows the new date while the
            // new request loads.
            setDateText();
            if (mFeedbackTask != null)
                mFeedbackTask.cancel(true);
            if(!userTriggered)
                mProgressBar.setVisibility(View.VISIBLE);
            mFeedbackTask = new FeedbackTask();
            mFeedbackTask.execute();
        }
    }

    RadioGroup.OnCheckedChangeListener segmentedCheckedListener = new RadioGroup.OnCheckedChangeListener()
    {
        public void onCheckedChanged(RadioGroup group, int checkedId)
        {
              // checkedId is the index set in setupRanges, so it can be used directly as
              // selectedSegment.
              selectedSegment = checkedId;

            refresh(false);
        }
    };

    /**
     * Runs the network call off the main thread and is also its ResponseListener. The result comes
     * back through responseReceived, not onPostExecute.
     */
    public class FeedbackTask extends AsyncTask<Void, Void, Void> implements ResponseListener
    {
        /**
         * Only set by the range constructor; stays null in single-day mode, where doInBackground
         * does not read it.
         */
        Span mSpan;
        private FeedbackTask(){
        }

        private FeedbackTask(Span span){
            mSpan = span;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            // The vehicle and date are read when the task runs, so a change made just before a
            // refresh is picked up.
            int insuredVehicleId = MyApplication.getInstance().getInsuredVehicleId();
            if(!datePickerType.equals("DateRanges")){
                DateTime start = MyApplication.getInstance().getSelectedDate();
                // Single-day mode asks for a Custom span covering one day, from the selected date
                // to the same time the next day.
                DateTime end = start.plusDays(1);
                new PortalApi().getFeedback(insuredVehicleId, Span.Custom, start, end, ResponseMode.AUTO, this);
            } else {
                // Range mode passes no start or end and lets the span define the period.
                new PortalApi().getFeedback(insuredVehicleId, mSpan, null, null, ResponseMode.AUTO, this);
            }

            return null;
        }

        @Override
        public void responseReceived(final ServiceResponse response)
        {
            // The response may arrive off the main thread, so view work is posted to the UI thread
            // through the activity. Nothing is posted once the activity is gone or finishing.
            final Activity activity = getActivity();
            if (activity == null || activity.isFinishing())
                return;

            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Responses from a replaced or abandoned request are ignored.
                    if (mFeedbackTask != FeedbackTask.this)
                        return;
                    // Cleared before the attachment check, so a later refresh can start even if the
                    // fragment turns out to be detached below.
                    mFeedbackTask = null;
                    mSwipeRefreshLayout.setRefreshing(false);
                    mSwipeRefreshEmptyLayout.setRefreshing(false);

                    // In this case the spinners have been stopped, but the progress bar is left as
                    // it is and the list is not touched.
                    if (getActivity() == null)
                        return;

                    resetFeedback();

                    if (response.isSuccess()) {
                        ResultList result = (ResultList)response.result;
                        // A successful result is expected to be a ResultList whose Items array
                        // holds DrivingFeedback entries.
                        DrivingFeedback[] feedback = (DrivingFeedback[])result.Items;
                        addFeedbackItems(feedback);
                    } else {
                        // On failure, reporting the error is left to MainActivity; the empty
                        // layout is shown in place of the list.
                        if (getActivity() != null)
                            ((MainActivity)getActivity()).handleServiceError(response.error);
                        mSwipeRefreshLayout.setVisibility(View.GONE);
                        mSwipeRefreshEmptyLayout.setVisibility(View.VISIBLE);
                    }
                    // Reached on both success and failure, so the progress bar shown by refresh is
                    // hidden once the response is handled.
                    mProgressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Receives the vehicle-picker broadcast registered in onResume and reloads feedback for the
     * newly chosen vehicle, which doInBackground reads from MyApplication.
     */
    public class InsuredVehicleChangedReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            refresh(false);
        }
    }

    /**
     * Maps an image name sent with a feedback item to a bundled drawable. Returns null when
     * detached or when the name is not listed.
     */
    private Drawable getDrawableFromKey(String key){
        if(getActivity() == null) return null;

        Drawable drawable;

        // Matching is exact and case-sensitive, including the ".png" suffix, so a name that
        // differs only in case falls to the default.
        switch (key){
            case "GaugeLow_Green.png":
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.gaugelow_green);
                break;
            case "GaugeHigh_Orange.png":
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.gaugehigh_orange);
                break;
            case "GaugeHigh_Red.png":
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.gaugehigh_red);
                break;
            case "GaugeHigh_Green.png":
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.gaugehigh_green);
                break;
            case "GaugeLow_Red.png":
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.gaugelow_red);
                break;
            case "GaugeLow_Orange.png":
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.gaugelow_orange);
                break;
            case "GaugeMedium_Orange.png":
                drawable =ContextCompat.getDrawable(getActivity(), R.drawable.gaugemedium_orange);
                break;
            case "GaugeMedium_Gray.png":
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.gaugemedium_gray);
                break;
            case "GaugeMedium_Yellow.png":
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.gaugemedium_yellow);
                break;
            case "TrafficGray.png":
                drawable =ContextCompat.getDrawable(getActivity(), R.drawable.trafficgray);
                break;
            case "TrafficGreen.png":
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.trafficgreen);
                break;
            case "TrafficRed.png":
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.trafficred);
                break;
            case "TrafficYellow.png":
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.trafficyellow);
                break;
            case "drive.png":
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.drive);
                break;
            case "Hand_Gray.png":
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.hand_gray);
                break;
            case "Hand_Yellow.png":
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.hand_yellow);
                break;
            case "Calculation.png":
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.calculation);
                break;
            case "time.png":
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.time);
                break;
            case "Advice.png":
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.advice);
                break;
            case "Bulb_Blue.png":
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.bulb_blue);
                break;
            case "events.png":
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.events);
                break;
            case "ThumbsUp.png":
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.thumbsup);
                break;
            case "ThumbsDown.png":
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.thumbsdown);
                break;
            case "distance.png":
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.distance);
                break;
            case "Warn1_Yellow.png":
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.warn1_yellow);
                break;
            case "Warn1_Green.png":
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.warn1_green);
                break;
            case "Warn1_Red.png":
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.warn1_red);
                break;
            case "Warn1_Gray.png":
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.warn1_gray);
                break;
            case "Warn2_Gray.png":
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.warn2_gray);
                break;
            case "Warn2_Green.png":
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.warn2_green);
                break;
            case "Warn2_Red.png":
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.warn2_red);
                break;
            case "Warn2_Yellow.png":
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.warn2_yellow);
                break;
            case "registered.png":
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.registered);
                break;
            case "signed.png":
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.signed);
                break;
            case "Exclamation_Blue.png":
                drawable = ContextCompat.getDrawable(getActivity(), R.drawable.exclamation_blue);
                break;


            // Unknown names return null, which addFeedbackItems passes on to clear the row image.
            default:
                drawable = null;
                break;
        }

        return drawable;
    }
}
