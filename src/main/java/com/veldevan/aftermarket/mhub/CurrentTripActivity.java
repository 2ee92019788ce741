/*
 * Shows the current trip's recording state and lets the user start or stop a trip by hand, or
 * answer a timed yes/no question about whether a trip is starting or ending. While the screen is
 * resumed it listens on LocalBroadcastManager for trip start/stop, question countdown, distance,
 * activity recognition, timer suspension and detected-event broadcasts, and it unregisters them
 * all in onPause. A Runnable on the main-thread Handler redraws the elapsed time each second from
 * tripStartTime and reposts itself until it is removed. The fields mustShowDialog, dialogType and
 * secondsRemaining carry the question state between the receivers, the yes/no buttons and onStop's
 * analytics. When manual recording is disabled in the configuration, every switch back to the trip
 * layout finishes the activity, so in that mode only the question view stays on screen.
 */
package com.veldevan.aftermarket.mhub;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.material.snackbar.Snackbar;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.aftermarket.utils.PermissionUtil;
import com.veldevan.lizy.LizyManager;
import com.veldevan.lizy.VoiceMessageGroup;
import com.veldevan.lizy.VoiceMessagesManager;
import com.veldevan.mhub.app.ActivityRecognitionService;
import com.veldevan.mhub.app.SCPSmartDriveManager;
import com.veldevan.mhub.models.Event;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.Period;

public class CurrentTripActivity extends AppCompatActivity {

    public static final String TAG = CurrentTripActivity.class.getSimpleName();

    /**
     * Created when the activity is constructed, so tripTimerTask runs on the main thread and can
     * update views directly.
     */
    private Handler handler = new Handler();

    /**
     * Shown in durationTextView while no trip is running and again whenever a trip stops.
     */
    private static final String DEFAULT_DURATION_STRING = "00:00:00";

    private ToggleButton mToggleButton;
    private ImageView iconImageView;
    private Button yesButton;
    private Button noButton;
    private TextView activityTextView;
    private TextView distanceTextView;
    private TextView durationTextView;
    private TextView exceptionTextView;
    private TextView questionTextView;
    private LinearLayout inTripLayout;
    private LinearLayout questionLayout;

    // variables

    private boolean mustShowDialog = false;
    /**
     * Read only by the yes/no listener: when true, either answer finishes the activity after the
     * analytics and voice message have been sent.
     */
    private boolean closeActivity = false;

    /**
     * Last countdown received from an ACTION_SHOW_QUESTION broadcast; onResume falls back to it
     * when the launching intent carries no seconds extra.
     */
    private long secondsRemaining = 0;

    /**
     * Null until a trip start is known; tripTimerTask stops rescheduling itself while it is null.
     */
    private DateTime tripStartTime;

    /**
     * Holds dialogTypeStart, dialogTypeEnd, or 0 after an answer; the yes/no listener uses it to
     * pick the analytics event and the startDialog flag of the voice bundle.
     */
    private int dialogType;

    /**
     * Same object as this, kept so the anonymous listeners can reach the configuration and
     * analytics singletons.
     */
    private Context mContext;

    private final static int dialogTypeStart = 1;
    private final static int dialogTypeEnd = 2;

    /**
     * Arguments to switchToLayout; any value other than LAYOUT_TRIP shows the question layout.
     */
    private static final int LAYOUT_TRIP = 10;
    private static final int LAYOUT_QUESTION = 11;

    /**
     * Request code matched in onRequestPermissionsResult; results with any other code are passed
     * to the superclass.
     */
    private static final int PERMISSION_REQUEST_LOCATION = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_trip);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        mContext = this;

        // views

        iconImageView = findViewById(R.id.start_stop_icon);

        mToggleButton = findViewById(R.id.record_button);
        // Every listener is attached only when its view exists in the inflated layout.
        if (mToggleButton != null) {
            mToggleButton.setOnClickListener(recordButtonOnClickListener);
        }

        yesButton = findViewById(com.veldevan.surabraJac.R.id.yes_button);
        if (yesButton != null) {
            yesButton.setOnClickListener(questionButtonsOnClickListener);
        }

        noButton = findViewById(R.id.no_button);
        if (noButton != null) {
            noButton.setOnClickListener(questionButtonsOnClickListener);
        }

        inTripLayout = findViewById(R.id.in_trip_layout);
        questionLayout = findViewById(R.id.question_layout);

        questionTextView = findViewById(R.id.question_textView);

        activityTextView = findViewById(R.id.test_activityTextView);
        distanceTextView = findViewById(R.id.distanceTextView);
        durationTextView = findViewById(R.id.durationTextView);
        exceptionTextView = findViewById(R.id.test_exceptionTextView);

        // close after answering when asked to, or when manual recording is off
        closeActivity = getIntent().getBooleanExtra("com.veldevan.android.CLOSE_ACTIVITY_KEY", false)
                || !ConfigurationHelper.getInstance(this).isManualTripRecordingEnabled();

        // When present, this button broadcasts an IN_VEHICLE result with confidence 100, stamped
        // with the current time, on the same action the activity listens to.
        // activityRecognitionBroadcast therefore handles it exactly like a real recognition
        // update; the second button does the same with STILL.
        Button testButton = findViewById(R.id.fakeActivityButton);
        if (testButton != null) {
            testButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent("com.veldevan.android.ACTION_ACTIVITY_CHANGED");
                    i.putExtra("com.veldevan.android.ACTIVITY_RESULT_KEY",
                            new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.IN_VEHICLE, 100),
                                    System.currentTimeMillis(), System.currentTimeMillis()));
                    LocalBroadcastManager.getInstance(CurrentTripActivity.this).sendBroadcast(i);
                }
            });
        }

        Button testButton2 = findViewById(R.id.fakeActivityButton2);
        if (testButton2 != null) {
            testButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent("com.veldevan.android.ACTION_ACTIVITY_CHANGED");
                    i.putExtra("com.veldevan.android.ACTIVITY_RESULT_KEY",
                            new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.STILL, 100),
                                    System.currentTimeMillis(), System.currentTimeMillis()));
                    LocalBroadcastManager.getInstance(CurrentTripActivity.this).sendBroadcast(i);
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (ConfigurationHelper.getInstance(this).isFlurryEnabled()) {
            FlurryAgent.onPageView();
            FlurryAgent.logEvent("In Trip Screen", true);
        }
        // Runs on every start, so a missing location permission is requested again each time the
        // screen comes back to the foreground.
        checkLocationPermission();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The timed event that is ended matches the screen last logged: the confirmation screen
        // while a question is pending, otherwise the in-trip screen.
        if (mustShowDialog) {
            if (ConfigurationHelper.getInstance(this).isFlurryEnabled()) {
                FlurryAgent.endTimedEvent("Trip Confirmation Screen");
            }
        } else {
            if (ConfigurationHelper.getInstance(this).isFlurryEnabled()) {
                FlurryAgent.endTimedEvent("In Trip Screen");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Receivers are registered here and removed in onPause, so views change only while the
        // screen is visible. Broadcasts sent while paused are lost, which is why the state below
        // is read again from the intent and from SCPSmartDriveManager.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);

        localBroadcastManager.registerReceiver(tripStartsStopsBroadcast,
                new IntentFilter("com.veldevan.android.START_STOP_INTENT_KEY"));

        localBroadcastManager.registerReceiver(activityRecognitionBroadcast,
                new IntentFilter("com.veldevan.android.ACTION_ACTIVITY_CHANGED"));

        localBroadcastManager.registerReceiver(yesButtonTimeBroadcast,
                new IntentFilter("com.veldevan.android.ACTION_SHOW_QUESTION"));

        localBroadcastManager.registerReceiver(showQuestionBroadcast,
                new IntentFilter("com.veldevan.android.ACTION_SHOW_DIALOG"));

        localBroadcastManager.registerReceiver(distanceUpdateBroadcast,
                new IntentFilter("com.veldevan.android.ACTION_UPDATE_DISTANCE"));

        localBroadcastManager.registerReceiver(timersHaveBeenSuspendedBroadcast,
                new IntentFilter("com.Scope.android.ACTION_TIMERS_HAVE_STOPED"));

        localBroadcastManager.registerReceiver(exceptionDetectionBroadcast,
                new IntentFilter("com.veldevan.android.RECEIVER_INTENT_KEY"));

        if (SCPSmartDriveManager.getInstance(this).isTripAutoStartEnabled()) {
            SCPSmartDriveManager.getInstance(this).runRecordTripService();
        }

        Intent intent = getIntent();
        // getIntent returns the launching intent unless setIntent replaces it, so the same
        // question extras are read again on every resume.
        mustShowDialog = intent.getBooleanExtra("com.veldevan.android.SHOULD_SHOW_QUESTION_DIALOG_KEY", false);

        if (mustShowDialog) {
            boolean isQuestionForStart = intent.getBooleanExtra("com.veldevan.android.QUESTION_TYPE_INTENT_KEY", true);
            // When the seconds extra is absent, the last countdown received by
            // yesButtonTimeBroadcast is shown instead.
            long timeLeft = intent.getLongExtra("com.veldevan.android.SECONDS_UNTIL_FINISH_INTENT_KEY", secondsRemaining);
            showQuestionView(isQuestionForStart, timeLeft);
        } else {
            switchToLayout(LAYOUT_TRIP);
        }

        // Toggle and icon are synced with the manager's trip state, since a trip may have started
        // or stopped while receivers were unregistered.
        mToggleButton.setChecked(SCPSmartDriveManager.getInstance(this).activeTripInProgress());
        iconImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                SCPSmartDriveManager.getInstance(this).activeTripInProgress() ? R.drawable.icon_trip_end : R.drawable.icon_trip_start, null));

        // This runs after the question branch, so while a trip is active the trip layout replaces
        // any question the intent asked to show.
        if (SCPSmartDriveManager.getInstance(this).activeTripInProgress()) {
            tripStartTime = SCPSmartDriveManager.getInstance(this).getTripStartTime();
            // First tick comes after one second; each tick then reposts itself.
            handler.postDelayed(tripTimerTask, 1000);
            switchToLayout(LAYOUT_TRIP);
        } else {
            // With no active trip, the distance reads 0.00 and the duration reads the default zero
            // string.
            setDistance(0.0);
            durationTextView.setText(DEFAULT_DURATION_STRING);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(tripStartsStopsBroadcast);
        localBroadcastManager.unregisterReceiver(activityRecognitionBroadcast);
        localBroadcastManager.unregisterReceiver(showQuestionBroadcast);
        localBroadcastManager.unregisterReceiver(yesButtonTimeBroadcast);
        localBroadcastManager.unregisterReceiver(distanceUpdateBroadcast);
        localBroadcastManager.unregisterReceiver(timersHaveBeenSuspendedBroadcast);
        localBroadcastManager.unregisterReceiver(exceptionDetectionBroadcast);

        // Removing the pending callback breaks the self-reposting chain, so the timer does not
        // touch views while paused; onResume starts it again.
        handler.removeCallbacks(tripTimerTask);
    }

    // broadcasts
    private BroadcastReceiver tripStartsStopsBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A true extra means a trip has started; false, or a missing extra, is treated as a
            // stop.
            boolean startTrip = intent.getBooleanExtra("com.veldevan.android.START_STOP_KEY", false);
            if (startTrip) {
                // The start time arrives as a serialized DateTime, and the timer measures elapsed
                // time from it.
                tripStartTime = (DateTime) intent.getSerializableExtra("com.veldevan.android.START_TIME_KEY");
                handler.postDelayed(tripTimerTask, 1000);
                iconImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_trip_end, null));
            } else {
                // On stop, the pending tick is removed before the display is reset, so the zero
                // duration is not overwritten one second later.
                handler.removeCallbacks(tripTimerTask);

                durationTextView.setText(DEFAULT_DURATION_STRING);
                setDistance(0.0);
                iconImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_trip_start, null));
            }

            // setChecked does not fire the toggle's click listener, so syncing here never starts
            // or stops a trip.
            mToggleButton.setChecked(startTrip);

            // While a question is pending the layout is left alone, so the question stays visible.
            if (!mustShowDialog)
                switchToLayout(LAYOUT_TRIP);
        }
    };

    // broadcasts
    private BroadcastReceiver showQuestionBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isQuestionForStart = intent.getBooleanExtra("com.veldevan.android.QUESTION_TYPE_INTENT_KEY", true);
            // A missing countdown extra shows 0 seconds on the yes button.
            long timeLeft = intent.getLongExtra("com.veldevan.android.SECONDS_UNTIL_FINISH_INTENT_KEY", 0);
            showQuestionView(isQuestionForStart, timeLeft);
        }
    };

    private BroadcastReceiver yesButtonTimeBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unlike showQuestionBroadcast, this logs no page view. It stores the countdown and
            // marks a question as pending, so onStop ends the confirmation-screen event and trip
            // start/stop broadcasts leave the question visible.
            secondsRemaining = intent.getLongExtra("com.veldevan.android.SECONDS_UNTIL_FINISH_INTENT_KEY", 0);
            mustShowDialog = true;
            boolean isQuestionForStart = intent.getBooleanExtra("com.veldevan.android.QUESTION_TYPE_INTENT_KEY", true);
            updateQuestionView(isQuestionForStart, secondsRemaining);
        }
    };

    private BroadcastReceiver distanceUpdateBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The float extra is widened to double for setDistance; a missing extra displays 0.00.
            float distance = intent.getFloatExtra("com.veldevan.android.DISTANCE_INTENT_KEY", 0f);
            setDistance(distance);
        }
    };

    private BroadcastReceiver activityRecognitionBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ActivityRecognitionResult result =
                    intent.getParcelableExtra("com.veldevan.android.ACTIVITY_RESULT_KEY");

            // Debug line showing the most probable activity's name, its confidence and the current
            // time.
            activityTextView.setText(ActivityRecognitionService.getType(result.getMostProbableActivity().getType())
                    + "      confidence: " + result.getMostProbableActivity().getConfidence() + " " + DateTime.now());


            // An in-vehicle result while the end-of-trip question is showing means the trip
            // continues, so the trip layout returns. Comparing the question text with end_question
            // is how the code tells which question is displayed.
            if (result.getMostProbableActivity().getType() == DetectedActivity.IN_VEHICLE) {
                if (questionLayout.getVisibility() == View.VISIBLE
                        && questionTextView.getText().equals(getString(R.string.end_question))) {
                    switchToLayout(LAYOUT_TRIP);
                }
            }
        }
    };

    private BroadcastReceiver timersHaveBeenSuspendedBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Clearing the pending flag lets later start/stop broadcasts switch layouts again and
            // makes onStop end the in-trip event.
            mustShowDialog = false;
            switchToLayout(LAYOUT_TRIP);
        }
    };

    private BroadcastReceiver exceptionDetectionBroadcast = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra is cast to Event; its type name and timestamp go both to the debug text
            // view and to the log.
            Event event = (Event) intent.getSerializableExtra("com.veldevan.android.EXCEPTION_KEY");
            exceptionTextView.setText(event.type.name() + " at:" + event.timestamp);
            Log.d(TAG, event.type.name() + " at:" + event.timestamp);
        }
    };

    // timer task

    private Runnable tripTimerTask = new Runnable() {
        @Override
        public void run() {
            // Elapsed time is the Joda Period from the trip start to now, written as zero-padded
            // hours, minutes and seconds. For example, a start at 10:00:00 and a tick at 11:05:07
            // shows 01:05:07.
            if (tripStartTime != null) {
                DateTime currentTime = new DateTime();
                Period period = new Period(tripStartTime, currentTime);

                final StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(String.format(Locale.getDefault(), "%02d", period.getHours()));
                stringBuilder.append(":");
                stringBuilder.append(String.format(Locale.getDefault(), "%02d", period.getMinutes()));
                stringBuilder.append(":");
                stringBuilder.append(String.format(Locale.getDefault(), "%02d", period.getSeconds()));
                durationTextView.setText(stringBuilder.toString());
                // Reposts only while a start time is known; onPause and a stop broadcast remove
                // the pending tick.
                handler.postDelayed(tripTimerTask, 1000);
            }

        }
    };

    // listeners

    View.OnClickListener questionButtonsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Either answer closes the confirmation-screen timed event that showQuestionView
            // opened.
            if (ConfigurationHelper.getInstance(mContext).isFlurryEnabled()) {
                FlurryAgent.endTimedEvent("Trip Confirmation Screen");
            }
            if (v.equals(yesButton)) {

                if (dialogType == dialogTypeStart) {
                    if (ConfigurationHelper.getInstance(mContext).isFlurryEnabled()) {
                        FlurryAgent.logEvent("In Trip Start Confirmation Screen selected YES Event");
                    }
                } else if (dialogType == dialogTypeEnd) {
                    if (ConfigurationHelper.getInstance(mContext).isFlurryEnabled()) {
                        FlurryAgent.logEvent("In Trip End Confirmation Screen selected YES Event");
                    }
                }

                // performClick flips the toggle and runs recordButtonOnClickListener, so "yes"
                // starts or stops a trip exactly like a manual press, including the GPS check when
                // starting.
                mToggleButton.performClick();
                // The question is no longer pending, so onStop and later start/stop broadcasts
                // treat the screen as the in-trip view again.
                mustShowDialog = false;
                switchToLayout(LAYOUT_TRIP);
            } else if (v.equals(noButton)) {
                if (dialogType == dialogTypeStart) {
                    if (ConfigurationHelper.getInstance(mContext).isFlurryEnabled()) {
                        FlurryAgent.logEvent("In Trip Start Confirmation Screen selected NO Event");
                    }
                } else if (dialogType == dialogTypeEnd) {
                    if (ConfigurationHelper.getInstance(mContext).isFlurryEnabled()) {
                        FlurryAgent.logEvent("In Trip End Confirmation Screen selected NO Event");
                    }
                }
                // "No" only broadcasts a cancel for the countdown timer; the question layout stays
                // until another broadcast or a layout switch replaces it.
                Intent cancelTimerIntent = new Intent("com.veldevan.android.ACTION_CANCEL_TIMER");
                LocalBroadcastManager.getInstance(CurrentTripActivity.this).sendBroadcast(cancelTimerIntent);
            }


            // The bundle tells the voice layer whether "yes" was pressed and whether the question
            // was about a start. It is handed over only when the APP_START voice group is enabled.
            Bundle bundle = new Bundle();
            bundle.putBoolean("sayText", true);
            bundle.putBoolean("yesPressed", v.equals(yesButton));
            bundle.putBoolean("startDialog", dialogType == dialogTypeStart);
            if (VoiceMessagesManager.Companion.isVoiceMessagesGroupEnabled(CurrentTripActivity.this, VoiceMessageGroup.APP_START)) {
                LizyManager.Companion.getInstance(mContext).tripStartEndQuestion(bundle);
            }


            // Reset so that a later press without a new question logs neither a start nor an end
            // event.
            dialogType = 0;
            if (ConfigurationHelper.getInstance(mContext).isFlurryEnabled()) {
                FlurryAgent.onPageView();
                // Reopens the in-trip timed event that onStop ends when no question is pending.
                FlurryAgent.logEvent("In Trip Screen", true);
            }

            if (closeActivity) {
                finish();
            }
        }
    };

    View.OnClickListener recordButtonOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Is the toggle on?
            if (mToggleButton.isChecked()) {

                // LOCATION_PROVIDERS_ALLOWED is a comma-separated list of enabled location
                // providers; if it contains "gps", GPS counts as on.
                String provider = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

                if (provider.contains("gps")) {
                    iconImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_trip_end, null));
                    if (ConfigurationHelper.getInstance(mContext).isFlurryEnabled()) {
                        FlurryAgent.logEvent("Manual Trip Start Event");
                    }
                    SCPSmartDriveManager.getInstance(CurrentTripActivity.this).manualTripStart();
                } else {
                    showGPSDisabledAlertToUser();
                    // The click has already checked the toggle, so it is unchecked again. This
                    // uses setChecked, which does not re-enter this listener, so no stop is
                    // issued.
                    mToggleButton.setChecked(false);
                    iconImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_trip_start, null));
                }

            } else {
                // Turn off
                if (ConfigurationHelper.getInstance(mContext).isFlurryEnabled()) {
                    FlurryAgent.logEvent("Manual Trip End Event");
                }
                iconImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.icon_trip_start, null));
                // Stops the trip through the manager; the resulting stop broadcast resets the
                // duration and distance display.
                SCPSmartDriveManager.getInstance(CurrentTripActivity.this).manualTripStop();
            }
        }
    };

    private void switchToLayout(int newLayout) {
        if (newLayout == LAYOUT_TRIP) {
            inTripLayout.setVisibility(View.VISIBLE);
            questionLayout.setVisibility(View.GONE);

            // With manual recording disabled, showing the trip layout closes the screen. As a
            // result, a "yes" answer, a timer-suspended broadcast, or an in-vehicle result during
            // the end question all finish the activity in that mode.
            if (!ConfigurationHelper.getInstance(this).isManualTripRecordingEnabled()) {
                finish();
            }
        } else {
            questionLayout.setVisibility(View.VISIBLE);
            inTripLayout.setVisibility(View.GONE);
        }
    }

    // action bar on click listener

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the action bar's up arrow is handled, and it simply closes the screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return false;
    }

    // internal fuctions

    private void showQuestionView(boolean isStartDialog, long timeLeft) {

        // Logs a page view and opens the confirmation-screen timed event, then draws the question
        // through the same path as the countdown updates.
        if (ConfigurationHelper.getInstance(this).isFlurryEnabled()) {
            FlurryAgent.onPageView();
            FlurryAgent.logEvent("Trip Confirmation Screen", true);
        }
        updateQuestionView(isStartDialog, timeLeft);
    }

    private void updateQuestionView(boolean isStartDialog, long timeLeft) {
        if (isStartDialog) {
            dialogType = dialogTypeStart;
            // The text is replaced only when it differs, so repeated countdown updates leave an
            // unchanged question alone.
            if (!questionTextView.getText().equals(getString(R.string.start_question))) {
                questionTextView.setText(getString(R.string.start_question));
            }
        } else {
            dialogType = dialogTypeEnd;
            if (!questionTextView.getText().equals(getString(R.string.end_question))) {
                questionTextView.setText(getString(R.string.end_question));
            }
        }

        // The countdown goes on the yes button: the yes string, a line break, then for example
        // "15" followed by the seconds string when timeLeft is 15.
        yesButton.setText(getString(R.string.yes) + "\n" + timeLeft + " " + getString(R.string.time_sec));

        switchToLayout(LAYOUT_QUESTION);
    }

    private void setDistance(double distance) {
        // Two decimals in the device locale. For example, 3.456 becomes "3.46", or "3,46" in
        // locales that use a decimal comma, followed by the kilometre abbreviation.
        final String distanceString = String.format(Locale.getDefault(), "%.2f",
                distance);

        distanceTextView.setText(distanceString + " " + getString(R.string.distance_km_abbr));
    }


    private void showGPSDisabledAlertToUser() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed with back or an outside tap; the positive button opens
        // the system location settings.
        alertDialogBuilder.setTitle(getString(R.string.gps_disabled_title)).setMessage(getString(R.string.gps_disabled_text)).setCancelable(false).setPositiveButton(getString(R.string.gps_enable_button),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent gpsOptionsIntent = new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(gpsOptionsIntent);
                    }
                });
        alertDialogBuilder.setNegativeButton(getString(R.string.button_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel only closes the dialog; the toggle was already reset by the
                        // caller.
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    // android Marshmallow permissions

    private void checkLocationPermission() {
        // The permission is requested only when fine location is not yet granted.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
        }
    }

    private void requestLocationPermission() {
        // permission has not been granted yet
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_FINE_LOCATION)) {
            showLocationSnackbar();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // A denial shows the snackbar, whose OK action requests the permission again.
        if (requestCode == PERMISSION_REQUEST_LOCATION) {
            // Request for location permission.
            if (PermissionUtil.verifyPermissions(grantResults)) {
                //permission has been granted
            } else {
                //show snackbar
                showLocationSnackbar();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showLocationSnackbar() {
        // Any exception while building or showing the snackbar is logged rather than thrown.
        try {
            View view = findViewById(R.id.in_trip_layout);
            // The snackbar is anchored to the trip layout and is shown only when that view exists.
            // With LENGTH_INDEFINITE it stays until dismissed or until OK is pressed.
            if (view != null) {
                Snackbar.make(view, R.string.permission_location_rationale,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.button_ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Request the location permission
                                ActivityCompat.requestPermissions(CurrentTripActivity.this,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_LOCATION);
                            }
                        })
                        .show();
            }
        } catch (Exception e) {
            Log.e(TAG, "show snackBar error:" + e.getLocalizedMessage());
        }
    }
}
