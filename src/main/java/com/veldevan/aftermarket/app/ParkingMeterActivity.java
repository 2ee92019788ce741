/*
 * Lets the user set a parking duration with hour and minute pickers, choose how many minutes
 * before expiry to be reminded, then start ParkingMeterService and watch the countdown it
 * broadcasts. The reminder choice and an expiry timestamp live in default SharedPreferences, and
 * the duration goes through MyApplication. While the screen is visible, a local broadcast receiver
 * feeds remaining time into the timer text. Once the meter finishes, the screen switches to a red
 * count-up of time since expiry, driven by a local CountDownTimer capped at 24 hours. The toggle
 * starts or stops the cycle, and onStart restores the right view from the service flag and the
 * stored timestamp.
 */
package com.veldevan.aftermarket.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.background.ParkingMeterService;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.aftermarket.utils.NotificationHelper;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.lang.reflect.Field;

import org.joda.time.DateTime;

public class ParkingMeterActivity extends CustomTransitionActionBarActivity {

    /**
     * 24 hours in milliseconds (24 × 60 × 60 × 1000), the cap on the time-since-expiry display.
     */
    private static final long MAX_TIME = 86400000L;

    private SegmentedGroup mSegmentedControl;
    private NumberPicker mHourPicker;
    private NumberPicker mMinutePicker;
    private ViewGroup mStartedLayout;
    private ViewGroup mTimerLayout;
    private TextView mTimerText;
    private TextView mTimerTitle;

    private RadioButton segmented1;
    private RadioButton segmented2;
    private RadioButton segmented3;
    private RadioButton segmented4;

    private ParkingMeterReceiver parkingMeterReceiver;

    private CountDownTimer mTimer;

    private NotificationHelper mNotificationHelper;

    /**
     * Reminder offsets in minutes for the four segments, in order; the later three also act as
     * duration thresholds in setSegmentedControlValues.
     */
    private static final int REMAINDER_VALUE_1 = 0;
    private static final int REMAINDER_VALUE_2 = 5;
    private static final int REMAINDER_VALUE_3 = 15;
    private static final int REMAINDER_VALUE_4 = 30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_parking_meter);
        mNotificationHelper = new NotificationHelper(this);
        // Dismisses the notification that clearNotification targets as soon as the screen opens.
        clearNotification();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mHourPicker = (NumberPicker) findViewById(R.id.hour_picker);
        mMinutePicker = (NumberPicker) findViewById(R.id.minute_picker);
        mTimerText = (TextView) findViewById(R.id.timer_text);
        mTimerTitle = (TextView) findViewById(R.id.countdown_title);
        mSegmentedControl = (SegmentedGroup) findViewById(R.id.segmented_control);
        mStartedLayout = (ViewGroup) findViewById(R.id.layout_started);
        mTimerLayout = (ViewGroup) findViewById(R.id.layout_timer);

        segmented1 = (RadioButton) findViewById(R.id.segmented_1);
        segmented2 = (RadioButton) findViewById(R.id.segmented_2);
        segmented3 = (RadioButton) findViewById(R.id.segmented_3);
        segmented4 = (RadioButton) findViewById(R.id.segmented_4);

        // The pickers are filled first, so offsets that do not fit the stored duration are hidden
        // before the stored reminder is checked.
        setTimeFromPrefs();
        setupSegmentedControl();

        ToggleButton timerButton = (ToggleButton) findViewById(R.id.button_timer);
        timerButton.setOnCheckedChangeListener(timerStartListener);
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so countdown updates only arrive while
        // the screen is visible.
        parkingMeterReceiver = new ParkingMeterReceiver();
        IntentFilter intentFilter = new IntentFilter("com.Scope.MZoneDriver.ACTION_PARKING_METER");
        LocalBroadcastManager.getInstance(this).registerReceiver(parkingMeterReceiver, intentFilter);

        // Runs before the running-service branch. Its own guard skips it while the service runs,
        // so at most one of the two states is restored.
        checkParkingMeterExpired();

        if (ParkingMeterService.isServiceRunning) {
            ((ToggleButton) findViewById(R.id.button_timer)).setChecked(true);
            // The service's static flag alone decides this; the running countdown text then comes
            // from the receiver's broadcasts.
            showTime(true, false);
        }

        if (ConfigurationHelper.getInstance(this).isFlurryEnabled()) {
            FlurryAgent.onPageView();
            // This timed event is closed by endTimedEvent in onStop.
            FlurryAgent.logEvent("Parking Meter Screen", true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (ConfigurationHelper.getInstance(this).isFlurryEnabled()) {
            FlurryAgent.endTimedEvent("Parking Meter Screen");
        }

        if (parkingMeterReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(parkingMeterReceiver);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the local count-up so it stops updating views after destruction.
        stopTimer();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
			case android.R.id.home:
            finish();
            slideOutTransition();
            return true;
            case R.id.action_settings:
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;
            default:
                break;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        slideOutTransition();
    }


    NumberPicker.OnValueChangeListener timePickerListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // Any picker change recomputes which reminder offsets still fit the chosen duration.
            setSegmentedControlValues();
        }
    };

    /**
     * Example with 0 h 10 min: totalMinutes is 10, which is above 5, so segment 2 stays. It is at
     * most 15 and at most 30, so segments 3 and 4 are removed. The checks run in ascending order,
     * so segments are re-added in their original order.
     */
    private void setSegmentedControlValues() {
        int hoursPickerValue = mHourPicker.getValue();
        int minutesPickerValue = mMinutePicker.getValue();
        int totalMinutes = hoursPickerValue * 60 + minutesPickerValue;

        if (totalMinutes <= REMAINDER_VALUE_2) {
            disableSegmentedButton(segmented2, segmented1, segmented1);

        } else {
            enableSegmentButton(segmented2);
        }

        if (totalMinutes <= REMAINDER_VALUE_3) {
            disableSegmentedButton(segmented3, segmented2, segmented1);
        } else {
            enableSegmentButton(segmented3);
        }

        if (totalMinutes <= REMAINDER_VALUE_4) {
            disableSegmentedButton(segmented4, segmented3, segmented1);
        } else {
            enableSegmentButton(segmented4);
        }
        // Called after the add and remove calls so the group's drawing matches the buttons now
        // present.
        mSegmentedControl.updateBackground();
    }

    /**
     * The button is hidden and also taken out of the group. lastButton is segmented1 in every
     * call, so a checked offset that no longer fits falls back to the first segment. nextButton,
     * the segment before it, gets its margins reset.
     */
    private void disableSegmentedButton(RadioButton button, RadioButton nextButton, RadioButton lastButton) {
        button.setEnabled(false);
        button.setVisibility(View.GONE);
        mSegmentedControl.removeView(button);

        // The button has already left the RadioGroup, so the group will not uncheck it; it is
        // unchecked here before the fallback is checked.
        if (button.isChecked()) {
            button.setChecked(false);
            lastButton.setChecked(true);
        }

        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        nextButton.setLayoutParams(params);
    }

    private void enableSegmentButton(RadioButton button){
        // The visibility test keeps repeated calls from adding a button the group already holds; a
        // view can have only one parent. addView appends at the end, which keeps order because
        // callers enable 2, 3 and 4 in turn.
        if(button.getVisibility() != View.VISIBLE) {
            button.setEnabled(true);
            button.setVisibility(View.VISIBLE);
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 0);
            button.setLayoutParams(params);
            mSegmentedControl.addView(button);
        }
    }

    private void setTimeFromPrefs( ) {
        int hours = MyApplication.getInstance().getParkingTimerHours();
        // Hours range over 0–24 and minutes over 0–59.
        setupNumberPicker(mHourPicker, 24, hours);

        int minutes = MyApplication.getInstance().getParkingTimerMinutes();
        setupNumberPicker(mMinutePicker, 59, minutes);
        setSegmentedControlValues();
    }

    private void setupSegmentedControl() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());

        // Stored in minutes. Values other than 0, 5, 15 or 30 fall back to the first segment.
        int reminderTime = prefs.getInt("ParkingMeterReminder", 0);

        switch (reminderTime){
            case 0:
                segmented1.setChecked(true);
                break;
            case 5:
                segmented2.setChecked(true);
                break;
            case 15:
                segmented3.setChecked(true);
                break;
            case 30:
                segmented4.setChecked(true);
                break;
            default:
                segmented1.setChecked(true);
                break;
        }
    }
    private void setupNumberPicker(NumberPicker picker, int maxValue, int value) {
        // NumberPicker.setValue does not notify this listener, which is why setTimeFromPrefs calls
        // setSegmentedControlValues itself.
        picker.setOnValueChangedListener(timePickerListener);
        picker.setMaxValue(maxValue);
        picker.setMinValue(0);
        picker.setValue(value);
        picker.setFocusable(true);
        picker.setFocusableInTouchMode(true);
        setDividerColor(picker, R.color.primary_text_color);
    }

    // Tints the picker's private selection divider through reflection.
    private void setDividerColor(NumberPicker picker, int color) {
        // The field is found by name. If no such field exists, the loop ends with the picker
        // unchanged, and reflection errors are printed and ignored.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(color));
                    pf.set(picker, colorDrawable);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    CompoundButton.OnCheckedChangeListener timerStartListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());

                long expiredTimestamp = prefs.getLong("ParkingMeterExpiredTimestamp", 0);
                // setChecked(true) in onStart and checkParkingMeterExpired also fires this
                // listener. This guard stops those restores from saving settings or starting the
                // service again.
                if (expiredTimestamp == 0 && !ParkingMeterService.isServiceRunning) {
                    // Maps the checked segment to minutes and writes it with commit, which
                    // finishes before startService runs. An unmatched id writes nothing.
                    switch (mSegmentedControl.getCheckedRadioButtonId()) {
                        case R.id.segmented_1:
                            prefs.edit().putInt("ParkingMeterReminder", 0).commit();
                            break;
                        case R.id.segmented_2:
                            prefs.edit().putInt("ParkingMeterReminder", 5).commit();
                            break;
                        case R.id.segmented_3:
                            prefs.edit().putInt("ParkingMeterReminder", 15).commit();
                            break;
                        case R.id.segmented_4:
                            prefs.edit().putInt("ParkingMeterReminder", 30).commit();
                            break;
                    }

                    // The duration is saved before the service starts, and the view switches to
                    // countdown mode immediately.
                    MyApplication.getInstance().setParkingMeterDuration(mHourPicker.getValue(), mMinutePicker.getValue());
                    showTime(true, false);

                    Intent parkingMeterServiceIntent = new Intent(ParkingMeterActivity.this, ParkingMeterService.class);
                    startService(parkingMeterServiceIntent);
                }
            } else {
                // Sent on the local broadcast bus to stop the meter. The timestamp reset to 0
                // makes both checkParkingMeterExpired and the start guard treat the meter as idle.
                Intent intent = new Intent("com.Scope.MZoneDriver.ACTION_STOP_PARKING_METER");
                LocalBroadcastManager.getInstance(MyApplication.getInstance().getApplicationContext()).sendBroadcast(intent);

                stopTimer();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
                prefs.edit().putLong("ParkingMeterExpiredTimestamp", 0).commit();

                showTime(false, false);
            }
        }
    };

    /**
     * A meter counts as expired when a timestamp is stored and the service is no longer running.
     */
    private void checkParkingMeterExpired() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
        long expiredTimestamp = prefs.getLong("ParkingMeterExpiredTimestamp", 0);
        if (expiredTimestamp != 0 && !ParkingMeterService.isServiceRunning) {
            showParkingMeterExpired(expiredTimestamp);
            ToggleButton toggleButton = (ToggleButton) findViewById(R.id.button_timer);
            toggleButton.setChecked(true);
        }
    }

    /**
     * Example: expired 90 s ago, so sinceExpired is 90000, the text reads 01:30, and the count-up
     * continues from there. Past 24 hours, it freezes at MAX_TIME-1, which shows 23:59:59, and no
     * timer runs.
     */
    private void showParkingMeterExpired(long time) {
        long currentTimestamp = DateTime.now().getMillis();
        long sinceExpired = currentTimestamp - time;
        if(sinceExpired > MAX_TIME)
        {
            showTimerText(MAX_TIME-1);
        }else {
            showTimerText(sinceExpired);
            startTimer(sinceExpired);
        }
        showTime(true, true);
    }

    /**
     * CountDownTimer only counts down, so it runs for the remaining MAX_TIME - startTimer, and
     * onTick turns millisUntilFinished back into elapsed time. With startTimer 90000, the first
     * tick's 86,310,000 becomes 90,000 ms shown. Any earlier timer is cancelled first, so only one
     * runs.
     */
    private void startTimer(long startTimer) {
        stopTimer();
        mTimer = new CountDownTimer(MAX_TIME - startTimer, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                showTimerText(MAX_TIME - millisUntilFinished);
            }

            @Override
            public void onFinish() {
                // At the end, the display holds the 24-hour cap instead of wrapping.
                showTimerText(MAX_TIME-1);
            }
        }.start();
    }

    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = null;
    }

    /**
     * started swaps the setup layout for the countdown layout. isExpired selects red with the
     * since-expired title, or primary colour with the time-left title. Both colours are set on
     * every call, so switching modes never keeps the previous colour.
     */
    private void showTime(boolean started, boolean isExpired) {
        if (started) {
            mTimerLayout.setVisibility(View.GONE);
            mStartedLayout.setVisibility(View.VISIBLE);
            if(isExpired) {
                mTimerText.setTextColor(getResources().getColor(R.color.gauge_red));
                mTimerTitle.setTextColor(getResources().getColor(R.color.gauge_red));
                mTimerTitle.setText(getResources().getString(R.string.time_since_parking_meter_expired));
            }else {
                mTimerTitle.setTextColor(getResources().getColor(R.color.primary_text_color));
                mTimerText.setTextColor(getResources().getColor(R.color.primary_text_color));
                mTimerTitle.setText(getResources().getString(R.string.parking_meter_time_left));
            }
        } else {
            mTimerLayout.setVisibility(View.VISIBLE);
            mStartedLayout.setVisibility(View.GONE);
        }
    }


    public class ParkingMeterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The isNotificationShown extra means a reminder notification was posted, so it is
            // cleared while the screen is visible.
            final boolean isReminder = intent.getBooleanExtra("isNotificationShown", false);
            if(isReminder) {
                clearNotification();
            }

            // When finished, time is treated as the expiry timestamp. Otherwise it is the
            // remaining milliseconds to display.
            final long time = intent.getLongExtra("time", 0);
            final boolean isFinished = intent.getBooleanExtra("isFinished", false);
            if (isFinished) {
                playNotificationSound();
                showParkingMeterExpired(time);
            } else {
                showTimerText(time);
            }
        }
    }

    private void playNotificationSound() {
        // Any failure while looking up or playing the default notification sound is printed and
        // ignored, so the expiry display that follows still runs.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void clearNotification() {
        mNotificationHelper.clearNotifications(2);
    }

    /**
     * Example: 3,725,000 ms gives 3725 s, 62 min and 1 h, so formatTime gets 1, 2, 5 and shows
     * 01:02:05. 90,000 ms has zero hours and shows 01:30.
     */
    private void showTimerText(final long time) {
        final int seconds = (int) (time / 1000L);
        final int minutes = seconds / 60;
        final int hours = minutes / 60;

        final String timeString = formatTime(hours, minutes - hours * 60, seconds - 60 * minutes);
        mTimerText.setText(timeString);
    }

    private String formatTime(int hours, int minutes, int seconds) {
        StringBuilder stringBuilder = new StringBuilder();
        // The hours field is omitted entirely when zero, so short times show only minutes and
        // seconds.
        if (hours > 0) {
            stringBuilder.append(getFormattedTimeString(hours)).append(":");
        }

        stringBuilder.append(getFormattedTimeString(minutes)).append(":").append(getFormattedTimeString(seconds));
        return stringBuilder.toString();
    }

    private String getFormattedTimeString(int t) {
                // Pads single digits with a leading zero; larger values are shown in full.
                return t > 9 ? String.valueOf(t) : "0" + t;
    }

}
