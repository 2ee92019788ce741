/*
 * Runs as a sticky foreground Android service that detects, records and closes driving trips.
 * Activity-recognition results, beacon callbacks from iBHelper and fused location fixes (or lines
 * replayed from a pre-recorded feed file) all flow into handleDetectedActivity and
 * onLocationChanged. These start location updates, fill small five-fix speed windows and arm two
 * countdown timers: the start timer's finish calls startTrip and the end timer's finish calls
 * endTrip. While an active trip runs, recordTripTask saves position events about once a second,
 * analyzeSpeed turns consecutive fixes into acceleration, braking and cornering events, and
 * distance builds up on the trip held by SCPSmartDriveManager, the shared state every path reads
 * and writes. Local broadcasts link the service to the UI for questions, progress and answers, and
 * runtime preference changes reach it through a listener.
 */
package com.veldevan.mhub.app;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.veldevan.mhub.R;
import com.veldevan.mhub.dal.DatabaseHelper;
import com.veldevan.mhub.enums.EventStatus;
import com.veldevan.mhub.enums.TripMode;
import com.veldevan.mhub.interaction.LizyHelper;
import com.veldevan.mhub.interaction.MissingActivityMessage;
import com.veldevan.mhub.interaction.iBHelper;
import com.veldevan.mhub.models.AccelerationHistoryEvent;
import com.veldevan.mhub.models.Event;
import com.veldevan.mhub.models.PreRecordedTripItem;
import com.veldevan.mhub.models.Trip;
import com.veldevan.mhub.mprofiler.EventType;
import com.veldevan.mhub.utils.BackgroundHelper;
import com.veldevan.mhub.utils.ForegroundNotification;
import com.veldevan.mhub.utils.NotificationHelper;
import com.veldevan.mhub.utils.SmartDriveUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

import timber.log.Timber;

/**
 * Background service for trip recording.
 */
public class RecordTripService extends Service implements iBHelper.Listener {

    public final String TAG = getClass().getSimpleName();
    public static final int ONE_SECOND = 1000;

    /**
     * Window of up to five recent high-accuracy fixes of an active trip, read by analyzeSpeed;
     * adding a sixth drops the oldest, so index 0 is always the oldest fix in the window.
     */
    private static final int LOCATION_BUFFER_SIZE = 5;
    /**
     * Size of the pre-trip window in onLocationChanged; the start timer is only considered once
     * five accepted fixes are held, and the average is taken over exactly those five.
     */
    private static final int TRIP_START_LOCATION_BUFFER_SIZE = 5;
    /**
     * Size of tripEndLocationBuffer; avgSpeedOfEndBufferIsBelowThreshold returns false until this
     * many fixes are present, so autostop by average speed needs at least five in-trip fixes.
     */
    private static final int TRIP_END_LOCATION_BUFFER_SIZE = 5;
    /**
     * Standard gravity, used to turn m/s² into g, the unit of the braking, acceleration and
     * cornering thresholds.
     */
    private static final float GFORCE_IN_METERS_PER_SEC = 9.81f;
    /**
     * Notification id shared by every start/stop question, so a new question replaces the previous
     * one and removeDialogNotification can clear it.
     */
    private static final int DIALOG_NOTIFICATION_REF = 302;
    /**
     * Notification id of the missing-beacons alert; notifyMissingBeacons posts under it and
     * cancelMissingBeacons removes it.
     */
    private static final int NOTIFICATION_MISSING_BEACONS = 352;
    /**
     * Formats the calendar-day key stored under PREF_LAST_MORNING_CHECK, so the morning check runs
     * at most once per date in the default locale.
     */
    private static final SimpleDateFormat MORNING_CHECK_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    private Context mContext;
    private Handler handler = new Handler();
    /**
     * Null whenever no analysis window exists; startTrip and endTrip reset it so speed analysis
     * never compares fixes from two different trips.
     */
    private ArrayList<Location> locationBuffer = null;
    /**
     * Last five fixes seen while a trip is in progress, used only for the average-speed autostop
     * test.
     */
    private ArrayList<Location> tripEndLocationBuffer = null;
    /**
     * Last five fixes seen while no trip is in progress; their average speed decides whether the
     * start timer is armed. stopLocationUpdates and cancelTimers clear it.
     */
    private ArrayList<Location> tripStartLocationBuffer = null;
    /**
     * Position events saved while the end timer counts down; they are stored without a trip link
     * until approveAllUnapprovedEvents attaches them or removeAllUnapprovedEvents deletes them.
     */
    private ArrayList<Event> unapprovedEvents;
    /**
     * Kilometres driven while the end timer was running; kept out of the trip distance until the
     * stretch is approved, and discarded if the trip ends.
     */
    private float unapprovedDistance = 0;
    private boolean autostartPref;
    private boolean autostopPref;
    private boolean tripAutoSendingPref;
    /**
     * Autostop delay in minutes; createTripEndTimer multiplies it by 60000, so the default 5 gives
     * a 300000 ms end timer.
     */
    private float autostopThresholdPref;
    /**
     * Braking threshold in g, parsed from a string preference; the acceleration and cornering
     * thresholds follow the same rule, and each detect flag switches its kind of analysis on or
     * off.
     */
    private float brakingThreshold;
    private boolean resendFailedTripsPref;
    private boolean detectCornering;
    private float corneringThreshold;
    private boolean detectAcceleration;
    private float accelerationThreshold;
    /**
     * Reader over the unpacked feed file, opened by SingleMediaScanner and consumed one line per
     * run by readLineFromDataFeeder.
     */
    private BufferedReader dataFeederBufferedReader;
    private boolean detectBraking;
    /**
     * When true, location and activity input come from the recorded feed instead of the fused
     * location and activity recognition clients; startLocationUpdates then only sets
     * locationUpdatesStarted.
     */
    private boolean dataFeedPref;
    /**
     * Draft of the current acceleration run: consecutive samples above the threshold, turned into
     * one event when the run ends. The braking and cornering lists below work the same way.
     */
    private ArrayList<AccelerationHistoryEvent> eventAccelerationData = null;
    private ArrayList<AccelerationHistoryEvent> eventBreakingData = null;
    private ArrayList<AccelerationHistoryEvent> eventCorneringData = null;
    /**
     * Latest accepted fix of the trip in progress; null until the first in-trip fix, which is how
     * onLocationChanged recognises where to write the TripStartup event.
     */
    private Location location = null;
    /**
     * Location of the last event saved by saveEvent; recordTripTask measures turns and distance
     * from it.
     */
    private Location savedLocation;
    /**
     * Fix chosen to close the trip, captured when the end countdown starts or an end is requested;
     * endTrip prefers it over the latest fix.
     */
    private Location finalLocation = null;
    /**
     * First accepted fix before a trip, later replaced by the fix that armed the start timer, so
     * the TripStartup event can sit where motion was seen rather than where the trip was
     * confirmed.
     */
    private Location firstLocation = null;
    /**
     * Tick counter of recordTripTask, one per second; savedTime holds the tick of the last regular
     * position so the gap between saves can be measured.
     */
    private int time = 0;
    private int savedTime = 0;
    /**
     * Bearing in degrees from the last pair of distinct fixes, or -1 before one is known;
     * saveEvent and saveGPSEvent copy it only when it is not -1.
     */
    private double movementDirection = -1;
    /**
     * Both timers are TripTimer instances; the end timer is rebuilt whenever its duration or the
     * automatic mode preference changes.
     */
    private TripTimer mEndTripTimer = null;
    private TripTimer mStartTripTimer = null;
    /**
     * Track whether each countdown is running, since CountDownTimer exposes no such state; every
     * start and cancel of a timer must keep its flag in step or the autostart and autostop rules
     * misread the state.
     */
    private boolean startTimerIsRunning = false;
    private boolean endTimerIsRunning = false;
    private FusedLocationProviderClient mFusedLocationProviderClient;
    private LocationRequest mLocationRequest;
    // no activity detected yet
    private int currentActivity = 100;
    private ActivityRecognitionClient mActivityRecognitionClient;
    private PendingIntent mActivityRecognitionPendingIntent;
    /**
     * Set by the beacon callbacks; while true and no trip is running, activity updates are treated
     * as in-vehicle.
     */
    private boolean mIBeaconInRange = false;
    /**
     * Whether the beacon was in range when the start timer armed or while it ran; passed to the
     * new Trip and cleared by cancelTimers.
     */
    private boolean mBeaconForTripDetected;
    /**
     * Serial of the detected beacon unit, or of the last selected unit when none was detected;
     * cleared when timers are cancelled with no beacon in range.
     */
    private String unitSerialNumber;
    /**
     * True once startLocationUpdates was called, even when it returned early;
     * handleDetectedActivity uses it to avoid repeated requests and the data feed uses it to gate
     * locations.
     */
    private boolean locationUpdatesStarted = false;
    private DatabaseHelper mDbHelper;
    private EndTripReceiver mEndTripReceiver;
    private StartTripReceiver mStartTripReceiver;
    private CheckStatusReceiver mCheckStatusReceiver;
    private CancelTimerReceiver mCancelTimerReceiver;
    private ActivityRecognitionReceiver mActivityRecognitionReceiver;
    private NotificationActionReceiver mNotificationActionReceiver;
    private TripsSentReceiver mTripsSentReceiver;
    private KillServiceReceiver mKillServiceReceiver;
    private NotificationHelper mNotificationHelper;
    private iBHelper mIBHelper;
    /**
     * False after a regular position is saved at zero speed; any fix with positive speed sets it
     * back, so a parked car writes only one regular position.
     */
    private boolean allowRegularPositionUpdate = true;
    private LizyHelper mLizyHelper;
    /**
     * True while a morning missing-beacons notification is showing; onMissingBeaconsChecked does
     * nothing until the delete receiver clears it.
     */
    private boolean mMorningCheckShown;
    /**
     * Last parsed feed line, compared with the next to skip repeated locations and unchanged
     * motion activity.
     */
    private PreRecordedTripItem previousItem;

    /**
     * onCreate runs once per service instance while onStartCommand may run again, so the
     * morning-check receiver registered here has one registration. It also loads the data feed
     * early when enabled and starts observing power-save and idle modes, which onDestroy stops
     * observing.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this.getApplicationContext();
        Timber.i("Service created");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mMorningCheckDeletedReceiver, new IntentFilter("com.veldevan.mhub.app.ACTION_MORNING_CHECK_DELETED"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        dataFeedPref = prefs.getBoolean("DataFeedPref", false);
        if (dataFeedPref) {
            // The feed file is unpacked before any trip state is set up; initDataFeeder also ends
            // a passive trip if one exists.
            initDataFeeder();
        }
        mNotificationHelper = new NotificationHelper(this);
        BackgroundHelper.INSTANCE.observePowerSaveMode(mContext, true);
        BackgroundHelper.INSTANCE.observeDeviceIdleMode(mContext, true);
    }

    /**
     * Runs on every start request: resets trip status, reads preferences into fields, sets up
     * location and activity clients unless a data feed is active, creates timers for automatic
     * mode, registers receivers, posts the foreground notification and resumes or closes trips
     * left in the database. Returning START_STICKY asks the system to recreate the service after
     * it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.i("Service started, start id " + startId + ": " + intent);

        //setup database helper
        mDbHelper = getDbHelper();

        //set trip status to inactive as default value
        SCPSmartDriveManager
                .getInstance(this)
                .setTripStatus(false);

        //acquire wake lock
        BackgroundHelper.INSTANCE.setWakeLock(this);


        //read application preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        //register for changes to preferences
        prefs.registerOnSharedPreferenceChangeListener(prefChangeListener);

        autostartPref = prefs.getBoolean("Autostart", true);
        // Autostop has no preference of its own; it always mirrors autostart, here and in the
        // preference listener.
        autostopPref = autostartPref;
        tripAutoSendingPref = prefs.getBoolean("com.veldevan.mhub.TRIP_AUTO_SENDING_PREF", false);
        autostopThresholdPref = prefs.getFloat("StopThreshold", 5);
        resendFailedTripsPref = prefs.getBoolean("PREF_AUTOSEND_FAILED_TRIPS", false);
        // Thresholds are stored as strings; a value that does not parse makes Float.parseFloat
        // throw here.
        brakingThreshold = Float.parseFloat(prefs.getString("BreakingThreshold", "0.4"));
        accelerationThreshold = Float.parseFloat(prefs.getString("AcceleratingThreshold", "0.4"));
        corneringThreshold = Float.parseFloat(prefs.getString("CorneringThreshold", "0.35"));
        detectAcceleration = prefs.getBoolean("com.veldevan.mhub.PREF_DETECT_ACCELERATION", true);
        detectBraking = prefs.getBoolean("com.veldevan.mhub.PREF_DETECT_BRAKING", true);
        detectCornering = prefs.getBoolean("com.veldevan.mhub.PREF_DETECT_CORNERING", true);

        Timber.d("autostart:" + autostartPref);
        Timber.i("Trip auto send enabled - " + tripAutoSendingPref);

        //create location manager if autostart or autostop are needed
        if (autostartPref || autostopPref) {
            // With a data feed the clients are skipped, since feed lines drive onLocationChanged
            // and handleDetectedActivity directly.
            if (!dataFeedPref) {
                //register for updates on location changes
                setupLocationApiClient();
                setupActivityRecognitionClient();
            }
            if (autostartPref) {
                createTripStartTimer();
            }

            if (autostopPref) {
                createTripEndTimer();
            }
        }

        //register for broadcasts
        registerBroadcastReceivers();

        // showNotification calls startForeground, so the service is in the foreground before the
        // database check runs.
        showNotification(getResources().getString(R.string.trip_ended));

        //check for active trips
        checkForUnfinishedTrips();

        //if autostart is off and there is no trip, broadcast service start
        if (!autostartPref && SCPSmartDriveManager.getInstance(this).trip == null) {
            // Sent only when automatic mode is off and checkForUnfinishedTrips left no trip
            // running.
            Intent serviceCreatedIntent = new Intent("com.veldevan.android.ACTION_SERVICE_IS_CREATED");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(serviceCreatedIntent);
        }

        //bind beacons framework
        int pref = SmartDriveUtils.INSTANCE.getIntPreference(mContext, "com.veldevan.mhub.PREF_BLUETOOTH_TYPE");
        // The beacon type preference is passed to iBHelper; this service is the Listener that
        // receives myCarDetected and the related callbacks further down.
        mIBHelper = new iBHelper(this, pref);
        mIBHelper.bindBeaconsFramework(this);

        //init Lizy speech recognition
        mLizyHelper = new LizyHelper(mContext);
        mLizyHelper.bindLizyFramework();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Releases what onCreate and onStartCommand acquired: sensors and the record task, the wake
     * lock, the question notification, activity updates, every local receiver, the preference
     * listener, the database helper and the beacon and speech bindings.
     */
    @Override
    public void onDestroy() {
        Timber.i("Service destroyed");

        //stop location updates
        stopSensors();
        //release wakelock
        BackgroundHelper.INSTANCE.releaseWakeLock();
        //remove any notifications
        removeDialogNotification();

        disableActivityRecognitionClient();
        stopLocationUpdates();

        //unregister receivers
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
        manager.unregisterReceiver(mStartTripReceiver);
        manager.unregisterReceiver(mEndTripReceiver);
        manager.unregisterReceiver(mCheckStatusReceiver);
        manager.unregisterReceiver(mCancelTimerReceiver);
        manager.unregisterReceiver(mNotificationActionReceiver);
        manager.unregisterReceiver(mActivityRecognitionReceiver);
        manager.unregisterReceiver(mTripsSentReceiver);
        manager.unregisterReceiver(mKillServiceReceiver);
        manager.unregisterReceiver(mMorningCheckDeletedReceiver);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.unregisterOnSharedPreferenceChangeListener(prefChangeListener);

        // The ORMLite helper is reference counted; it is released only when getDbHelper obtained
        // it, so a service destroyed before onStartCommand releases nothing.
        if (mDbHelper != null) {
            // Release the helper
            OpenHelperManager.releaseHelper();
        }
        if (mIBHelper != null) {
            mIBHelper.unbindBeaconsFramework(this);
        }
        if (mLizyHelper != null) {
            mLizyHelper.unbindLizyFramework();
        }

        BackgroundHelper.INSTANCE.observePowerSaveMode(mContext, false);
        BackgroundHelper.INSTANCE.observeDeviceIdleMode(mContext, false);
        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        BackgroundHelper.INSTANCE.onTrimMemory(mContext, level);
    }

    /**
     * Ends the current trip, if any, stores or deletes it and optionally stops the service.
     */
    private void endTrip(boolean killService) {

        SCPSmartDriveManager smartDriveManager = SCPSmartDriveManager.getInstance(this);
        Timber.i("endTrip killService:" + killService);
        if (smartDriveManager.trip != null) {
            Timber.i("End trip. Trip marked as Beacon Trip - " + smartDriveManager.trip.isIBeaconDetected);
        }

        // Activity goes back to 100 (none detected), and the speed windows and any draft behaviour
        // samples are dropped so nothing carries into the next trip.
        currentActivity = 100;

        locationBuffer = null;
        tripEndLocationBuffer = null;

        if (eventCorneringData != null) {
            eventCorneringData.clear();
        }
        if (eventAccelerationData != null) {
            eventAccelerationData.clear();
        }
        if (eventBreakingData != null) {
            eventBreakingData.clear();
        }

        // cancelTimers runs while the trip still exists because it may mark an active trip as a
        // beacon trip when the beacon is in range at 10 km/h or more; removing unapproved events
        // next discards the pending stretch and its distance.
        cancelTimers();

        //Update service status to inactive to enable trip start
        smartDriveManager.setTripStatus(false);
        removeAllUnapprovedEvents();

        Timber.i("EndTrip(). smartDriveManager.trip: " + smartDriveManager.trip);
        if (smartDriveManager.trip != null) {
            Timber.i("EndTrip(). smartDriveManager.trip.mode: " + smartDriveManager.trip.mode);
        }

        //If trip is active
        if (smartDriveManager.trip != null && smartDriveManager.trip.mode == TripMode.Active) {

            // Prefers the fix captured when the end countdown started or the end was requested,
            // falling back to the latest fix; both can be null if no accurate fix arrived.
            Location lastLocation = finalLocation;

            if (lastLocation == null) {
                if (location == null) {
                    lastLocation = null;
                } else {
                    lastLocation = location;
                }
            }

            // Trip distance is in kilometres, so 0.102 is about 102 m; a trip of 0.08 km is
            // deleted even when a last location is known.
            boolean enoughDistanceTraveled = smartDriveManager.trip.distance > 0.102f;

            if (!enoughDistanceTraveled || lastLocation == null) {

                // Delete trip if travelled less than 100m
                Timber.i("Deleting trip that has lees than 100m distance");
                mDbHelper.deleteTrip(smartDriveManager.trip);
                showNotification(getResources().getString(R.string.trip_ended));

            } else {

                //store last location in db
                mDbHelper.deleteAllPendingEventsForTrip(smartDriveManager.trip);
                // Pending events are removed first, then the end point is saved as a TripShutdown
                // event linked to the trip with its current distance; saveEvent never diverts this
                // type to the unapproved list.
                smartDriveManager.trip.tripEnd = saveEvent(lastLocation, EventType.TripShutdown);

                // Geocoding runs as an asynchronous task; the boolean argument is true for the end
                // event here and false for the start event in onLocationChanged.
                new EventGeocodingTask().execute(smartDriveManager.trip.tripEnd, true, mContext);

                // increase odometer value
                updateOdometer(smartDriveManager.trip.distance);

                //store trip
                mDbHelper.updateTrip(smartDriveManager.trip);

                //store gps coordinates of the car
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // The same car-position keys are also written by checkForUnfinishedTrips when it
                // closes a trip.
                prefs.edit()
                        .putFloat("CarLatitudePref", (float) lastLocation.getLatitude())
                        .putFloat("CarLongitudePref", (float) lastLocation.getLongitude())
                        .apply();
                Timber.d("lat:" + prefs.getFloat("CarLatitudePref", 0) + " long:" +
                        prefs.getFloat("CarLongitudePref", 0));

                //send message to activity that trip has ended
                Intent tripEndedIntent = new Intent("com.Scope.android.ACTION_TRIP_ENDED");
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(tripEndedIntent);

                //show end trip notification
                showNotification(getResources().getString(R.string.trip_recorded));

                //reset notification text after 15 minutes if no trip is in progress
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // 900000 ms is 15 minutes; the text is reset only if no trip is in
                        // progress by then, and the callback runs on the Timer's own thread.
                        if (!SCPSmartDriveManager.getInstance(mContext).tripInProgress)
                            showNotification(getResources().getString(R.string.trip_ended));
                    }
                }, 900000L);

                Timber.i("Trip auto-sending enabled - " + smartDriveManager.isIBeaconTripAutoSendingEnabled());
                Timber.i("Trip marked as Beacon Trip - " + smartDriveManager.trip.isIBeaconDetected);
                Timber.i("Trip auto send enabled - " + tripAutoSendingPref);

                //auto-send trip
                if (tripAutoSendingPref || (smartDriveManager.isIBeaconTripAutoSendingEnabled() && smartDriveManager.trip.isIBeaconDetected)) {
                    // Sent when auto-sending is on, or when beacon auto-sending is enabled and the
                    // trip was marked as a beacon trip.
                    smartDriveManager.sendTrip(smartDriveManager.trip, resendFailedTripsPref);
                }
            }

            //update UI
            updateUI();

            // A trip recorded from the feed also ends the feed, which clears the feed preferences.
            if (dataFeedPref) {
                stopDataFeeding();
            }

        } else {

            //Delete passive trip events
            Timber.i("Deleting passive trip");
            // Passive trips are never kept; this branch deletes them at every end.
            mDbHelper.deleteTrip(smartDriveManager.trip);
        }

        //stop location updates and reset values
        stopSensors();

        // Beacon scanning, stopped when a beacon-started trip began, resumes for the next trip.
        mIBHelper.startBeaconsManager();

        location = null;
        smartDriveManager.trip = null;

        // A beacon still in range feeds a synthetic full-confidence in-vehicle result, so
        // detection can prepare for the next trip without waiting for an activity update.
        if (mIBeaconInRange) {
            //treat beacon in range as in-vehicle activity
            ActivityRecognitionResult result = new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.IN_VEHICLE, 100), System.currentTimeMillis(), System.currentTimeMillis());
            handleDetectedActivity(result);
        }

        // killService is false when startTrip replaces a running trip, so only explicit and
        // timer-driven ends notify the manager and may stop the service.
        if (killService) {
            Timber.i("Trip ending!");

            smartDriveManager.notifyTripEnding();

            //if autostart is not required, stop service
            if (!autostartPref)
                stopSelf();
        }

    }


    /**
     * Method that starts the trip,registers for location updates and starts tracking user location
     *
     * @param tripMode Active or Passive trip
     */
    private void startTrip(TripMode tripMode) {
        // Unapproved events left from an earlier end countdown are deleted first so they cannot be
        // approved into the new trip.
        removeAllUnapprovedEvents();
        unapprovedEvents = null;
        unapprovedDistance = 0;
        Timber.i("startTrip() tripMode: " + tripMode.name());

        if (tripMode.equals(TripMode.Active)) {

            //if there is an active trip
            if (SCPSmartDriveManager.getInstance(this).trip != null) {

                //stop this trip before starting a new one
                finalLocation = location;
                // The old trip ends at its latest fix without stopping the service.
                endTrip(false);
            }

            // The windows are dropped so the new trip's speed analysis and autostop start from
            // empty buffers.
            tripEndLocationBuffer = null;
            locationBuffer = null;

            //register for location updates
            startSensors();

            //check whether gps provider is available
            String allowedLocationProviders =
                    Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // LOCATION_PROVIDERS_ALLOWED holds the enabled provider names; an active trip starts
            // only if it contains gps.
            final boolean gpsEnabled = allowedLocationProviders.contains(LocationManager.GPS_PROVIDER);

            //if GPS available start a new trip
            if (gpsEnabled) {
                //set current activity as In Vehicle
                currentActivity = DetectedActivity.IN_VEHICLE;

                // Falls back to the last selected unit so a trip started without a beacon still
                // carries a serial.
                if (unitSerialNumber == null) {
                    unitSerialNumber = SCPSmartDriveManager
                            .getInstance(this)
                            .getLastSelectedUnitSerialNumber();
                    Timber.i("beacon serial number is null. reading last selected unit serial number: " + unitSerialNumber);
                }

                //create new trip object that will be populated on location change. Notify if trip started from beacon.
                SCPSmartDriveManager
                        .getInstance(this).trip = new Trip(tripMode, mBeaconForTripDetected, unitSerialNumber);

                // Scanning stops for beacon-started trips; endTrip restarts it.
                if (mBeaconForTripDetected) {
                    //Stop looking for iBeacons
                    mIBHelper.stopBeaconsManager();
                }
                SCPSmartDriveManager
                        .getInstance(this)
                        .setTripStatus(true);
                updateUI();

                //create database entry for trip
                mDbHelper.createTrip(SCPSmartDriveManager
                        .getInstance(this)
                        .trip);

                Timber.i("Active Trip started. Beacon in range - " + mBeaconForTripDetected + " auto sending enabled:" + tripAutoSendingPref);

                //stop timers
                cancelTimers();

                // cancelTimers, just above, resets mBeaconForTripDetected and the start-side
                // state; it has to run after the Trip is built, which has already read that flag.
                // The record task posted below starts one second later.
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.Scope.android.ACTION_TRIP_STARTED"));

                //start notification
                showNotification(getResources().getString(R.string.trip_in_progress));

                //start recording task
                handler.postDelayed(recordTripTask, ONE_SECOND);

            } else {
                // Without GPS no Trip is created and the location updates requested above are
                // stopped again.
                Timber.i("Problem with GPS. Stopping sensors!");
                stopSensors();
                updateUI();
            }
        } else {
            //Passive mode
            Timber.i("Starting Passive trip");

            //cancel timers
            cancelTimers();

            //register for location updates
            startSensors();

            //create new trip object
            SCPSmartDriveManager
                    .getInstance(this).trip = new Trip(tripMode, mIBeaconInRange, unitSerialNumber);
            // A passive trip gets no createTrip call and no recordTripTask; it keeps trip status
            // set so onLocationChanged stays in its in-trip branch, and endTrip or
            // checkForUnfinishedTrips later deletes it.
            SCPSmartDriveManager
                    .getInstance(this)
                    .setTripStatus(true);
        }
    }

    /**
     * Method that resumes an unfinished trip from the database
     *
     * @param trip trip to be resumed
     */
    private void resumeTrip(Trip trip) {
        //register for location updates
        startSensors();

        //setup activity recognition
        if (autostartPref || autostopPref) {
            setupActivityRecognitionClient();
        }

        Timber.i("Resuming trip");

        //set current trip
        SCPSmartDriveManager
                .getInstance(this).trip = trip;
        // Unlike startTrip, the trip object from the database is reused as it is, so it continues
        // with its stored distance and start.
        SCPSmartDriveManager
                .getInstance(this)
                .setTripStatus(true);

        //update ui
        updateUI();

        //start notification
        showNotification(getResources().getString(R.string.trip_in_progress));

        //start recording task
        handler.postDelayed(recordTripTask, ONE_SECOND);

    }

    /**
     * Checks database for any unfinished trips and resumes the trip or sends the trip
     * to backend depending on when the trip has stopped.
     */
    private void checkForUnfinishedTrips() {

        Timber.i("Checking for unfinished trips..");
        SCPSmartDriveManager smartDriveManager = SCPSmartDriveManager.getInstance(mContext);

        //fetch unfinished trips
        List<Trip> trips = mDbHelper.getAllUnfinishedTrips();

        // A null or empty result leaves everything unchanged.
        if (trips != null && trips.size() > 0) {
            Timber.i("there are " + trips.size() + " unfinished trips");

            //check if it's just one trip and if it's resumed return
            if (trips.size() == 1 && smartDriveManager.trip != null) {
                // A lone unfinished trip that is already the running one only needs a UI refresh.
                Trip trip = trips.get(0);
                if (smartDriveManager.trip.id == trip.id) {
                    updateUI();
                    return;
                }
            }

            // Order matters: once a trip is resumed, smartDriveManager.trip is set, so later trips
            // in the list take the branch that closes them instead of resuming a second one.
            for (Trip trip : trips) {

                if (trip.mode == TripMode.Passive) {
                    //if trip is passive, delete it
                    mDbHelper.deleteTrip(trip);

                } else {
                    //if trip was active
                    if (smartDriveManager.trip == null) {
                        //if trip is not being resumed

                        //delete any pending events
                        mDbHelper.deleteAllPendingEventsForTrip(trip);

                        // An active trip is resumed if it started, or last reported a position,
                        // within 120000 ms (two minutes); a trip whose last position is 90 s old
                        // resumes, one 3 minutes old is closed at that position.
                        DateTime now = new DateTime();
                        //if it has been less than two minutes since the trip has started, then resume
                        if (now.getMillis() - trip.startTime.getMillis() < 120000L) {
                            //resume trip
                            resumeTrip(trip);
                        } else {

                            //otherwise check trip last location
                            Event lastEvent = mDbHelper.getTripsLastPosition(trip);
                            if (lastEvent != null) {

                                if(now.getMillis() - lastEvent.timestamp.getMillis() < 120000L){
                                    // <2 minutes since the last position, resume trip
                                    resumeTrip(trip);
                                } else {
                                    //the trip has been stopped for some time, finalize it
                                    if (trip.distance < 0) {
                                        //if recorded distance less than zero, delete trip
                                        mDbHelper.deleteTrip(trip);
                                    } else {
                                        //mark event as trip end
                                        lastEvent.type = EventType.TripShutdown;
                                        // The last stored position becomes the TripShutdown event;
                                        // trips with negative distance are deleted instead, but a
                                        // zero-distance trip is kept here, unlike in endTrip.
                                        trip.tripEnd = lastEvent;

                                        //store the last know gps coordinates of the driver
                                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                                        prefs.edit()
                                                .putFloat("CarLatitudePref", (float) lastEvent.latitude)
                                                .putFloat("CarLongitudePref", (float) lastEvent.longitude)
                                                .apply();

                                        //store trip end event and trip
                                        mDbHelper.updateEvent(lastEvent);
                                        mDbHelper.updateTrip(trip);

                                        //send if auto trip sending is enabled
                                        if (tripAutoSendingPref || (smartDriveManager.isIBeaconTripAutoSendingEnabled() && trip.isIBeaconDetected)) {
                                            smartDriveManager.sendTrip(trip, resendFailedTripsPref);
                                        }
                                    }
                                }

                            } else {
                                // A trip with no stored position cannot be closed and is deleted.
                                mDbHelper.deleteTrip(trip);
                            }
                        }

                    } else {
                        //if we have an active trip and the returned trip is not the same with the resumed trip
                        if (trip.id != smartDriveManager.trip.id) {

                            //finalize trip
                            mDbHelper.deleteAllPendingEventsForTrip(trip);
                            // Unfinished trips other than the running one are closed at once,
                            // without the two-minute resume check.
                            if (trip.distance < 0) {
                                //delete trips with negative distance
                                mDbHelper.deleteTrip(trip);
                            } else {

                                Event lastEvent = mDbHelper.getTripsLastPosition(trip);
                                if (lastEvent == null) {
                                    //no position recorded, delete trip
                                    mDbHelper.deleteTrip(trip);
                                    // Skips the closing steps for this trip only; the loop goes on
                                    // with the next one.
                                    continue;
                                }
                                trip.tripEnd = lastEvent;

                                //mark event as trip end
                                lastEvent.type = EventType.TripShutdown;

                                //store the last know gps coordinates of the driver
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                                prefs.edit()
                                        .putFloat("CarLatitudePref", (float) lastEvent.latitude)
                                        .putFloat("CarLongitudePref", (float) lastEvent.longitude)
                                        .apply();

                                //store trip end event and trip
                                mDbHelper.updateEvent(lastEvent);
                                mDbHelper.updateTrip(trip);

                                //send if auto trip sending is enabled
                                if (tripAutoSendingPref || (smartDriveManager.isIBeaconTripAutoSendingEnabled() && trip.isIBeaconDetected)) {
                                    smartDriveManager.sendTrip(trip, resendFailedTripsPref);
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Approve all unapproved local events
     */
    private void approveAllUnapprovedEvents() {
        // Null when nothing is pending, so calling it outside an end countdown does nothing.
        if (unapprovedEvents != null) {
            for (Event event : unapprovedEvents) {
                event.trip = SCPSmartDriveManager.getInstance(this).trip;
                // Each pending event stored its distance within the pending stretch; adding the
                // trip distance makes it trip-relative. For example 0.3 km into the stretch of a
                // 12.0 km trip becomes 12.3 km, and the odometer is recomputed from that.
                event.distance += SCPSmartDriveManager.getInstance(this).trip.distance;
                event.odometer = getOdometer(event.distance);
                mDbHelper.updateEvent(event);
                // Regular positions skipped by saveEvent's analysis while pending are passed to
                // MOTManager now, rebuilt as bare latitude/longitude Locations.
                if (event.type == EventType.RegularPosition) {
                    Location location = new Location(" ");
                    location.setLatitude(event.latitude);
                    location.setLongitude(event.longitude);
                    if (SCPSmartDriveManager.getInstance(this).getMOTEnabled())
                        MOTManager.getInstance(this)
                                .analyzeLocation(location, SCPSmartDriveManager.getInstance(this).trip);
                }
            }
            // The pending distance joins the trip once, after all events were moved, and the
            // fields are reset so the same stretch cannot be approved twice.
            if (unapprovedEvents.size() > 0) {
                SCPSmartDriveManager.getInstance(this).trip.distance += unapprovedDistance;
                mDbHelper.updateTrip(SCPSmartDriveManager.getInstance(this).trip);
            }
            unapprovedEvents = null;
            unapprovedDistance = 0;
        }
    }

    /**
     * Remove  all unapproved local events
     */
    private void removeAllUnapprovedEvents() {
        // Deletes pending events from the database and forgets their distance; used when a trip
        // ends or a new one starts.
        if (unapprovedEvents != null) {
            for (Event event : unapprovedEvents) {
                mDbHelper.deleteEvent(event);
            }
            unapprovedEvents = null;
            unapprovedDistance = 0;
        }
    }

    /**
     * Broadcasts the trip status to update the UI
     */
    private void updateUI() {
        // START_STOP_KEY starts as tripInProgress and, with a trip running, becomes false for a
        // passive trip. START_TIME_KEY is added only when a trip object exists.
        Intent uiIntent = new Intent("com.veldevan.android.START_STOP_INTENT_KEY");
        uiIntent.putExtra("com.veldevan.android.START_STOP_KEY",
                SCPSmartDriveManager
                        .getInstance(this).tripInProgress);
        if (SCPSmartDriveManager
                .getInstance(this).trip != null) {
            if (SCPSmartDriveManager
                    .getInstance(this)
                    .tripInProgress) {
                uiIntent.putExtra("com.veldevan.android.START_STOP_KEY",
                        SCPSmartDriveManager
                                .getInstance(this).trip.mode != TripMode.Passive);
            }
            uiIntent.putExtra("com.veldevan.android.START_TIME_KEY",
                    SCPSmartDriveManager
                            .getInstance(this).trip.startTime);
        }

        LocalBroadcastManager.getInstance(mContext).sendBroadcast(uiIntent);
    }

    /**
     * Creates a new CountDownTime timer for Trip start.
     */
    private void createTripStartTimer() {

        // Ten-second countdown ticking every second; each tick broadcasts the start question with
        // the seconds left, and its finish starts an active trip.
        mStartTripTimer = new TripTimer(10 * ONE_SECOND, ONE_SECOND, false);
    }

    /**
     * Creates a new CountDownTime for Trip End
     */
    private void createTripEndTimer() {

        // The default 5 minutes gives 300000 ms and 2.5 gives 150000 ms. A new TripTimer replaces
        // the reference; a countdown already running on the old object is not cancelled here.
        long stopMilliseconds = (long) (autostopThresholdPref * 60000);
        mEndTripTimer = new TripTimer(stopMilliseconds, ONE_SECOND, true);
    }

    /**
     * Start GPS updates
     */
    private void startSensors() {

        startLocationUpdates();
    }

    /**
     * Stops GPS updates and the record trip task
     */
    private void stopSensors() {

        // Also removes recordTripTask, so position saving stops with location updates; only
        // startTrip or resumeTrip post the task again.
        stopLocationUpdates();
        handler.removeCallbacks(recordTripTask);
    }

    /**
     * Sets up the location request.
     */
    protected void setupLocationApiClient() {

        // The settings check only logs its outcome; location updates are requested later either
        // way.
        createLocationRequest();

        //check whether location settings are satisfied
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();

        com.google.android.gms.tasks.Task<LocationSettingsResponse> result =
                LocationServices.getSettingsClient(this).checkLocationSettings(locationSettingsRequest);
        result.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                Timber.i("All location settings are satisfied");
            }
        });
        result.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                int statusCode = ((ApiException) e).getStatusCode();
                Timber.i("Location failed with status code: " + statusCode);
                switch (statusCode) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied
                        Timber.i(TAG, "Location settings are not satisfied.");
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied and cannot be fixed here
                        Timber.e(TAG, "Location settings are inadequate, and cannot be " +
                                "fixed here. Fix in Settings.");
                }
            }
        });
        // The fused client is created once and reused across preference toggles.
        if (mFusedLocationProviderClient == null) {
            mFusedLocationProviderClient =
                    LocationServices.getFusedLocationProviderClient(mContext);
        }
    }

    /*
     * Creates the location request with a one second interval and high accuracy.
     */
    protected void createLocationRequest() {
        // Built once; a one-second interval and fastest interval at high accuracy give the
        // per-second fixes that recordTripTask and analyzeSpeed's 2000 ms gap test expect.
        if (mLocationRequest == null) {
            mLocationRequest = new LocationRequest();
            //Set the desired interval for active location updates, in milliseconds.
            mLocationRequest.setInterval(ONE_SECOND);

            //Explicitly set the fastest interval for location updates, in milliseconds.
            mLocationRequest.setFastestInterval(ONE_SECOND);

            //Set the Priority
            mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }
    }

    /**
     * Request location updates from the FusedLocationApi.
     */
    private void startLocationUpdates() {
        // The flag is set before any check, so it reads true even when the client is missing,
        // permission is denied or a feed is active; in feed mode this flag is what lets feed lines
        // reach onLocationChanged.
        locationUpdatesStarted = true;
        if (!dataFeedPref) {
            if (mFusedLocationProviderClient == null) {
                Timber.i("Location provider client not found");
                return;
            }

            //check location permission
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                Timber.d("Starting location updates...");

                // Results arrive through mLocationCallback on the Looper of the calling thread.
                com.google.android.gms.tasks.Task<Void> request =
                        mFusedLocationProviderClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                request.addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Timber.d("Location updates started");
                    }
                });
                request.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Timber.e("Failed to start Location updates");
                    }
                });
            } else {
                Timber.d("Cannot start location updates - location permission denied...");
            }
        }
    }

    /**
     * Besides removing updates, it clears the pre-trip window and firstLocation, so a later
     * detection collects from scratch.
     */
    private void stopLocationUpdates() {
        if (mFusedLocationProviderClient != null) {
            Timber.i("Location Updates stopped");
            mFusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
        }
        locationUpdatesStarted = false;
        tripStartLocationBuffer = null;
        firstLocation = null;
        Timber.i("firstLocation set to null 3");
    }

    /**
     * Handles every fix, real or fed; fixes without accuracy or worse than 50 m are ignored. With
     * a trip in progress it feeds the end window and speed analysis, runs the autostop rules,
     * writes the TripStartup event on the first fix and adds distance; with no trip it keeps a
     * five-fix window and arms the start timer when its average speed tops 10 km/h.
     */
    private void onLocationChanged(Location currentLocation) {

        // store the current location and time
        if (currentLocation.hasAccuracy() && currentLocation.getAccuracy() <= 50) {

            SCPSmartDriveManager smartDriveManager = SCPSmartDriveManager.getInstance(mContext);
            boolean hasSpeed = currentLocation.hasSpeed();
            // liveGPSSpeed gets km/h, or -1 when the fix reports no speed.
            smartDriveManager.liveGPSSpeed.setValue(hasSpeed ?
                    convertToKmPerHour(currentLocation.getSpeed()) : -1);

            // Any movement re-enables the regular position saving that recordTripTask turns off
            // after a stationary save.
            if (currentLocation.getSpeed() > 0)
                allowRegularPositionUpdate = true;

            // A missing speed is filled in from distance over time to the previous trip fix, e.g.
            // 25 m in 1000 ms gives 25 m/s; hasSpeed stays false, so this fix still skips
            // gpsModeLocationUpdate.
            if (!hasSpeed && location != null) {
                Timber.i("No gps speed. Calculate speed manually");
                float calculatedSpeed = calculateSpeed(location, currentLocation);

                currentLocation.setSpeed(calculatedSpeed);
            }

            if (smartDriveManager.tripInProgress) {

                //add location to local buffer
                addLocationToTripEndBuffer(currentLocation);

                //if location has gps speed and accuracy is within 30m then analyze location
                if (hasSpeed) {
                    // Behaviour analysis uses a stricter 30 m accuracy limit than the 50 m used
                    // for tracking.
                    if (currentLocation.getAccuracy() <= 30) {
                        gpsModeLocationUpdate(currentLocation);
                    }
                }

                //if autostop selected in settings
                if (autostopPref) {
                    //if timer is already running
                    if (endTimerIsRunning && !avgSpeedOfEndBufferIsBelowThreshold()) {
                        // Movement during the end countdown cancels it and approves the pending
                        // events once the five-fix average reaches 10 km/h; a window holding fewer
                        // than five fixes also counts as not below, so it cancels too.
                        approveAllUnapprovedEvents();
                        endTimerIsRunning = false;
                        mEndTripTimer.cancel();
                        Timber.i("Trip end timer stopped from GPS");
                    } else {
                        //timer is not running
                        //if speed is below 10km/h and activity is not IN_VEHICLE or avg speed of buffer is below 10km/h
                        if ((currentActivity != DetectedActivity.IN_VEHICLE && !endTimerIsRunning && smartDriveManager.getGPSSpeed() < 10) ||
                                (!endTimerIsRunning && avgSpeedOfEndBufferIsBelowThreshold())) {
                            //start timer
                            endTimerIsRunning = true;
                            // The end countdown starts either when activity recognition says not
                            // in a vehicle and GPS speed is under 10 km/h, or when the five-fix
                            // average falls under 10 km/h. finalLocation takes the previous fix,
                            // because location is updated only further down.
                            mEndTripTimer.start();
                            Timber.i("Trip end timer started from GPS");
                            finalLocation = location;
                        }
                    }
                }

                //check if TripStartup event exists
                if (location == null && smartDriveManager.trip.tripStart == null) {

                    // The TripStartup event is written once per trip, on the first in-trip fix,
                    // when location is still null and tripStart is unset.
                    Location startupLocation;

                    //if first location has been set in startLocationBuffer
                    if (firstLocation != null) {
                        //set TripStartup location
                        Timber.i("setting TripStartup cashed location");
                        // The cached pre-trip fix places the start where motion was first seen; it
                        // is consumed so it cannot be reused.
                        startupLocation = firstLocation;
                        firstLocation = null;
                        Timber.i("firstLocation set to null 2");
                    } else {
                        //set new location as startup
                        Timber.i("setting new TripStartup lat:" + currentLocation.getLatitude() + " lng:" + currentLocation.getLongitude());
                        startupLocation = currentLocation;
                    }

                    //store event & calculate geocode
                    smartDriveManager.trip.tripStart = saveEvent(startupLocation, EventType.TripStartup);
                    new EventGeocodingTask().execute(smartDriveManager.trip.tripStart, false, mContext);
                }

                //add distance to local trip
                if (location != null) {

                    // Distance counts only when this fix moves faster than 1 km/h, which keeps
                    // drift while parked out of the total; distanceTo gives metres, stored as
                    // kilometres. During the end countdown it goes to unapprovedDistance instead.
                    if (convertToKmPerHour(currentLocation.getSpeed()) > 1) {
                        if (endTimerIsRunning) {
                            unapprovedDistance = unapprovedDistance + ((currentLocation.distanceTo(location)) / (1000));
                        } else {
                            smartDriveManager.trip.distance += (currentLocation.distanceTo(location)) / (1000);
                        }
                    }

                    // The bearing is recomputed only when the position actually changed, so a
                    // stationary pair keeps the previous direction.
                    if (currentLocation.getLatitude() != location.getLatitude() || currentLocation.getLongitude() != location.getLongitude()) {
                        //calculate movement direction
                        movementDirection = getMovementDirection(currentLocation, location);
                    }
                }

                //update value
                location = currentLocation;

            } else {
                //no trip in progress
                if (tripStartLocationBuffer == null) {
                    //create buffer
                    tripStartLocationBuffer = new ArrayList<>();
                }

                //if first location hasn't been set
                if (firstLocation == null) {

                    //set first location
                    firstLocation = currentLocation;
                    Timber.i("Trip start location set to lat: " + currentLocation.getLatitude() + " lng:" + currentLocation.getLongitude());
                }


                //add location to startLocationBuffer for measurement
                tripStartLocationBuffer.add(currentLocation);

                Timber.d("trip start location buffer size: %s", tripStartLocationBuffer.size());

                //if startLocationBuffer has more than five values
                if (tripStartLocationBuffer.size() > TRIP_START_LOCATION_BUFFER_SIZE) {
                    //remove first value
                    tripStartLocationBuffer.remove(0);
                }

                //if there are five values in the input buffer
                if (tripStartLocationBuffer.size() >= TRIP_START_LOCATION_BUFFER_SIZE) {

                    //calculate average speed of input buffer
                    float speed = 0;
                    // Averages the five speeds in m/s and converts afterwards: five fixes at 3 m/s
                    // give 10.8 km/h, which arms the start timer; 2.7 m/s gives 9.72 km/h, which
                    // does not.
                    float accuracy = 0;
                    for (Location location : tripStartLocationBuffer) {
                        speed = speed + location.getSpeed();
                        accuracy += location.getAccuracy();
                    }
                    speed = speed / tripStartLocationBuffer.size();

                    Timber.d("average speed:" + convertToKmPerHour(speed) + " with average accuracy:" + accuracy / tripStartLocationBuffer.size());

                    //if start timer isn't running and speed is above 10km/h
                    if (!startTimerIsRunning && convertToKmPerHour(speed) > 10) {

                        //use current location as first location
                        firstLocation = currentLocation;

                        // The start timer is null when automatic mode was off at startup, so it is
                        // created on demand.
                        if (mStartTripTimer == null) {
                            //create timer
                            createTripStartTimer();
                        }
                        //start timer
                        mStartTripTimer.start();
                        // The beacon state at arming time decides whether the start question is
                        // spoken and is later passed to the trip; myCarDetected can still set it
                        // while the countdown runs.
                        mBeaconForTripDetected = mIBeaconInRange;
                        startTimerIsRunning = true;
                        Timber.i("Trip start timer started");

                        showTripStartStopNotification(false);

                        // With beacon-only recording the dialog is not requested and the countdown
                        // alone decides.
                        if (!smartDriveManager.getTripRecordingOnlyWhenBeaconInRange()) {
                            //show question to user
                            Intent intent = new Intent("com.veldevan.android.ACTION_SHOW_DIALOG");
                            intent.putExtra("com.veldevan.android.QUESTION_TYPE_INTENT_KEY", true);
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        }
                    }
                }
            }
        } else {
            Timber.i("low accuracy location update: %s", currentLocation.getAccuracy());
        }
    }

    /**
     * Keeps the last five in-trip fixes, dropping the oldest when a sixth arrives.
     */
    private void addLocationToTripEndBuffer(Location currentLocation) {

        //create buffer if needed
        if (tripEndLocationBuffer == null)
            tripEndLocationBuffer = new ArrayList<>();

        //add location to buffer
        tripEndLocationBuffer.add(currentLocation);

        //if buffer contains more than five values
        if (tripEndLocationBuffer.size() > TRIP_END_LOCATION_BUFFER_SIZE) {
            //delete first element
            tripEndLocationBuffer.remove(0);
        }
    }

    /**
     * @return true if tripEndLocationBuffer has five values and average speed is below  threshold
     */
    private boolean avgSpeedOfEndBufferIsBelowThreshold() {

        // Speeds of 2, 3, 2, 4 and 3 m/s convert to 7.2, 10.8, 7.2, 14.4 and 10.8 km/h, averaging
        // 10.08, so the result is false; fewer than five fixes always give false.
        boolean avgSpeedIsBelow = false;

        //if buffer has five values
        if (tripEndLocationBuffer != null && tripEndLocationBuffer.size() >= TRIP_END_LOCATION_BUFFER_SIZE) {

            float speed = 0;
            //calculate average avg of buffer
            for (Location loc : tripEndLocationBuffer) {
                speed = speed + convertToKmPerHour(loc.getSpeed());
            }
            speed = speed / tripEndLocationBuffer.size();

            if (speed < 10) {
                avgSpeedIsBelow = true;
            }
        }

        return avgSpeedIsBelow;
    }


    /**
     * Maintains the five-fix analysis window and runs analyzeSpeed after each addition.
     */
    private void gpsModeLocationUpdate(Location location) {

        if (location != null) {
            //if buffer doesn't exist create it
            if (locationBuffer == null) {
                locationBuffer = new ArrayList<>();
            }
            //add new location to buffer
            locationBuffer.add(location);

            //keep buffer fixed size
            if (locationBuffer.size() > LOCATION_BUFFER_SIZE) {
                locationBuffer.remove(0);
            }

            //analyze local buffer speed
            analyzeSpeed();
        }
    }

    /**
     * Turns the collected acceleration run into one event when a sample survives isDraftValid;
     * once the trip has an end event the run is dropped unsaved. The list is released only for a
     * valid draft, otherwise it stays, already filtered.
     */
    private void saveDraftAcceleration() {
        if (isDraftValid(EventType.DriverBehaviourAcceleration)) {
            if (SCPSmartDriveManager.getInstance(mContext).trip.tripEnd == null) {
                saveGPSEvent(EventType.DriverBehaviourAcceleration);
            }
            eventAccelerationData = null;
        }
    }

    private void saveDraftBreaking() {
        if (isDraftValid(EventType.DriverBehaviourExcessiveBraking)) {
            if (SCPSmartDriveManager.getInstance(mContext).trip.tripEnd == null) {
                saveGPSEvent(EventType.DriverBehaviourExcessiveBraking);
            }
            eventBreakingData = null;
        }
    }

    private void saveDraftCornering() {
        if (isDraftValid(EventType.DriverBehaviourCornering)) {
            if (SCPSmartDriveManager.getInstance(mContext).trip.tripEnd == null) {
                saveGPSEvent(EventType.DriverBehaviourCornering);
            }
            eventCorneringData = null;
        }
    }

    // @param event EventType has to be one of: DriverBehaviourAcceleration, DriverBehaviourExcessiveBraking or DriverBehaviourCornering
    private boolean isDraftValid(EventType event) {
        // Filters in place the samples of the given kind that are not above threshold minus
        // calibration, and reports whether any remain. Samples are stored with the same
        // calibration subtracted after beating the threshold, so at the default 0.4 g braking minG
        // is 0.35 and a stored 0.46 g sample stays; a stored 0.41 g sample is removed if the
        // threshold was raised to 0.5 g since.
        boolean isValid = false;
        ArrayList<AccelerationHistoryEvent> data;
        float threshold;
        float calibration;

        if (event.equals(EventType.DriverBehaviourCornering)) {
            data = eventCorneringData;
            threshold = corneringThreshold;
            calibration = 0.05f;
        } else if (event.equals(EventType.DriverBehaviourAcceleration)) {
            data = eventAccelerationData;
            threshold = accelerationThreshold;
            calibration = 0.1f;
        } else if (event.equals(EventType.DriverBehaviourExcessiveBraking)) {
            data = eventBreakingData;
            threshold = brakingThreshold;
            calibration = 0.05f;
        } else {
            // Any other event type is never valid.
            return isValid;
        }

        float minG = threshold - calibration;

        if (data != null) {
            Iterator<AccelerationHistoryEvent> iterator = data.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().gForece <= minG) {
                    //remove useless events
                    iterator.remove();
                }
            }
            if (data.size() > 0) {
                isValid = true;
            }
        }
        return isValid;
    }

    /**
     * Speed in m/s from two fixes: 100 m over 5000 ms gives 20 m/s. The absolute time difference
     * keeps the result positive when fixes arrive out of order.
     */
    private float calculateSpeed(Location previousLocation, Location location) {
        long timeDiff = Math.abs(location.getTime() - previousLocation.getTime()); //ms
        float distance = previousLocation.distanceTo(location); // meters
        float timeSec = timeDiff / 1000.00f; // sec
        return distance / timeSec; // meters/sec
    }

    /**
     * Compares the two newest fixes of the window for acceleration and braking, and the oldest, a
     * middle and the newest fix for cornering; runs only for an active trip with at least two
     * fixes.
     */
    private void analyzeSpeed() {

        if (locationBuffer.size() >= 2 && SCPSmartDriveManager.getInstance(this).tripInProgress && SCPSmartDriveManager.getInstance(this).trip.mode == TripMode.Active) {

            long timedrop = 2000; //ms
            Location location = locationBuffer.get((locationBuffer.size() - 2));
            Location newLocation = locationBuffer.get((locationBuffer.size() - 1));
            long tempstamp = newLocation.getTime() - location.getTime(); //ms

            // Pairs more than 2000 ms apart, with equal timestamps or without reported speed are
            // skipped, so gaps and duplicates do not produce large forces.
            if (tempstamp <= timedrop && tempstamp != 0 && newLocation.hasSpeed() && location.hasSpeed()) {

                //if behavior module is active && endTimer is not running
                if (SCPSmartDriveManager.getInstance(this).getMOTEnabled() && !endTimerIsRunning) {
                    // Stop analysis is skipped during the end countdown, as in saveEvent.
                    MOTManager.getInstance(this)
                            .analyzeLocationForStops(newLocation, location, SCPSmartDriveManager.getInstance(this).trip, false);
                }

                // A speed rise closes any braking run and a drop closes any acceleration run, so a
                // run is saved as soon as the direction of change flips.
                if (newLocation.getSpeed() > location.getSpeed()) { //acceleration event
                    saveDraftBreaking();
                    if (detectAcceleration) {
                        // Δv in m/s over Δt in ms, times 1000, over 9.81 gives g: 10 to 13 m/s in
                        // 1000 ms is 3 m/s², about 0.31 g, under the 0.4 default, so the current
                        // run is closed instead.
                        float acceleration = ((newLocation.getSpeed() - location.getSpeed()) / (tempstamp)) * 1000 / GFORCE_IN_METERS_PER_SEC;
                        if (acceleration > Math.abs(accelerationThreshold)) {
                            if (eventAccelerationData == null) {
                                eventAccelerationData = new ArrayList<>();
                            }
                            // Samples are stored 0.1 g lower, matching the calibration
                            // isDraftValid subtracts from the threshold.
                            eventAccelerationData.add(new AccelerationHistoryEvent(acceleration - 0.1f, newLocation));
                        } else {
                            saveDraftAcceleration();
                        }
                    }
                } else if (newLocation.getSpeed() < location.getSpeed()) { //break event
                    saveDraftAcceleration();
                    if (detectBraking) {
                        // For example 15 to 10 m/s in 1000 ms is 5 m/s², about 0.51 g, above 0.4,
                        // so a sample of about 0.46 g is added.
                        float breaking = ((location.getSpeed() - newLocation.getSpeed()) / (tempstamp)) * 1000 / GFORCE_IN_METERS_PER_SEC;
                        if (breaking > Math.abs(brakingThreshold)) {
                            if (eventBreakingData == null) {
                                eventBreakingData = new ArrayList<>();
                            }
                            eventBreakingData.add(new AccelerationHistoryEvent(breaking - 0.05f, newLocation));
                        } else {
                            saveDraftBreaking();
                        }
                    }
                }
                //Analyze heading direction for cornering event
                if (locationBuffer.size() >= LOCATION_BUFFER_SIZE && detectCornering) {
                    // With five fixes these are indices 0, 3 and 4, since size/2 + 1 is 3.
                    Location A = locationBuffer.get(0);
                    Location B = locationBuffer.get((locationBuffer.size() / 2) + 1);
                    Location C = locationBuffer.get((locationBuffer.size() - 1));

                    double AB = A.distanceTo(B);
                    double BC = B.distanceTo(C);
                    double CA = A.distanceTo(C);

                    //radius of the circle through A, B and C (Heron's formula)
                    double p = (AB + BC + CA) / 2;
                    // Heron's formula gives the triangle's area, then r = abc/(4·area) is the
                    // circle through the three points. Collinear points give area 0, leave r at 0
                    // and so fail the cornering test.
                    double area = Math.sqrt(p * (p - AB) * (p - BC) * (p - CA));

                    double r = 0;
                    if (area > 0) {
                        r = (AB * BC * CA) / (4 * area);
                    }

                    // Speed is in m/s here, so 10 means 36 km/h; the bearings of the outer fixes
                    // must also differ by more than 10 degrees.
                    if (B.getSpeed() > 10 && r > 0 && getMovementAngleBetween(A, C) > 10) {
                        //cornering force = (speed^2)/radius [m/sec^2]
                        float CF = (float) Math.abs((Math.pow(B.getSpeed(), 2)) / r / GFORCE_IN_METERS_PER_SEC);
                        // For example 15 m/s on a 50 m radius is 225/50 = 4.5 m/s², about 0.46 g,
                        // above the 0.35 default, so a sample near 0.41 g is stored.
                        if (CF > corneringThreshold) {
                            if (eventCorneringData == null) {
                                eventCorneringData = new ArrayList<>();
                            }
                            eventCorneringData.add(new AccelerationHistoryEvent(CF - 0.05f, B));
                        } else {
                            saveDraftCornering();
                        }
                    } else {
                        saveDraftCornering();
                    }
                }
            }
        }
    }

    /**
     * Initial great-circle bearing in degrees, 0 at north, from the first argument's point toward
     * the second's. atan2 yields -180 to 180; negative values are shifted by 360, so -90 becomes
     * 270.
     */
    private double getMovementDirection(Location currentLocation, Location location) {

        double currentLat = currentLocation.getLatitude() * (Math.PI / 180L);
        double currentLon = currentLocation.getLongitude() * (Math.PI / 180L);
        double lat = location.getLatitude() * (Math.PI / 180L);
        double lon = location.getLongitude() * (Math.PI / 180L);

        double y = Math.sin(lon - currentLon) * Math.cos(lat);
        double x = Math.cos(currentLat) * Math.sin(lat) - Math.sin(currentLat) * Math.cos(lat) * Math.cos(lon - currentLon);
        double brng =
                Math.atan2(y, x) / (Math.PI / 180L);

        if (brng < 0) {
            //normalize to 0..360
            brng = 180 - Math.abs(brng) + 180;
        }

        return brng;
    }


    /**
     * Smallest difference between two bearings, 0 to 180: A at 350 and C at 10 gives 340, +180 =
     * 520, mod 360 = 160, -180 = -20, absolute 20. The +360 and second mod keep the result right
     * when the difference is negative.
     */
    private double getMovementAngleBetween(Location A, Location C) {

        //Calculate direction difference

        return Math.abs((((((double) (A.getBearing() - C.getBearing()) + 180) % 360) + 360) % 360) - 180);

    }

    /**
     * Save an event in database
     *
     * @param currentLocation Location of the event
     * @param eventType       Type of event
     */
    private Event saveEvent(Location currentLocation, EventType eventType) {

        Event event = new Event();
        event.status = EventStatus.NEW;
        event.latitude = currentLocation.getLatitude();
        event.longitude = currentLocation.getLongitude();
        event.timestamp = new DateTime(currentLocation.getTime());
        event.speed = convertToKmPerHour(currentLocation.getSpeed());
        event.startTime = new DateTime(currentLocation.getTime());

        // calculate trip duration
        if (SCPSmartDriveManager.getInstance(this).trip.tripStart != null) {
            // Duration counts from the TripStartup timestamp; the startup event itself is saved
            // before tripStart is set and gets none.
            Duration duration = new Duration(SCPSmartDriveManager.getInstance(this).trip.tripStart.timestamp, event.timestamp);
            event.tripDuration = duration.getStandardSeconds();
        }

        if (movementDirection != -1) {
            event.direction = movementDirection;
        }

        // Start point fields are set for every type except regular positions and trip start or
        // end, for example TachographData.
        if (eventType != EventType.RegularPosition && eventType != EventType.TripStartup && eventType != EventType.TripShutdown) {
            event.startLatitude = currentLocation.getLatitude();
            event.startLongitude = currentLocation.getLongitude();
            event.startSpeed = convertToKmPerHour(currentLocation.getSpeed());
        }

        //if behavior is enabled and we are in active mode and endtimer is not running
        if (SCPSmartDriveManager.getInstance(this).getMOTEnabled() && SCPSmartDriveManager.getInstance(this).trip.mode == TripMode.Active && !endTimerIsRunning) {
            // Analysis is skipped while the end countdown runs; approveAllUnapprovedEvents replays
            // the regular positions later.
            if (eventType == EventType.RegularPosition) {
                MOTManager.getInstance(mContext)
                        .analyzeLocation(currentLocation, SCPSmartDriveManager.getInstance(this).trip);
            } else if (eventType == EventType.TripShutdown) {
                MOTManager.getInstance(mContext)
                        .analyzeLocationForStops(currentLocation, null, SCPSmartDriveManager.getInstance(this).trip, true);
            }
        }

        event.type = eventType;

        // During the end countdown, regular and tachograph positions are held back with no trip
        // link and a distance within the pending stretch; other types, and all types otherwise,
        // link to the trip with its current distance.
        if (endTimerIsRunning && (eventType == EventType.RegularPosition || eventType == EventType.TachographData)) {
            //save event to local
            if (unapprovedEvents == null) {
                unapprovedEvents = new ArrayList<>();
                unapprovedDistance = 0;
            }
            unapprovedEvents.add(event);
            event.distance = unapprovedDistance;
        } else {
            event.trip = SCPSmartDriveManager.getInstance(this).trip;
            event.distance = SCPSmartDriveManager.getInstance(this).trip.distance;
        }
        // Odometer is the stored odometer plus this distance, e.g. 1500.0 + 12.3 = 1512.3 km.
        event.odometer = getOdometer(event.distance);

        //save event
        mDbHelper.saveEvent(event);

        //set last saved location
        savedLocation = currentLocation;

        return event;

    }

    //Save & send DriverBehavior events
    private void saveGPSEvent(EventType type) {
        // Builds one behaviour event from the filled draft of that kind; callers run isDraftValid
        // first, which leaves at least one sample in the list.
        Event event = new Event();
        event.status = EventStatus.NEW;

        ArrayList<AccelerationHistoryEvent> data;
        if (type.equals(EventType.DriverBehaviourCornering)) {
            data = eventCorneringData;
            Timber.i("_____Cornering event detected_____");
        } else if (type.equals(EventType.DriverBehaviourAcceleration)) {
            data = eventAccelerationData;
            Timber.i("_____Acceleration event detected_____");
        } else if (type.equals(EventType.DriverBehaviourExcessiveBraking)) {
            data = eventBreakingData;
            Timber.i("_____Breaking event detected_____");
        } else {
            return;
        }

        for (AccelerationHistoryEvent log : data) {
            Timber.i(log.getLogEntry());
        }
        Timber.i("____________________________");

        // The first and last samples bound the event; with one sample both are the same.
        AccelerationHistoryEvent start = data.get(0);
        AccelerationHistoryEvent end = data.get(data.size() - 1);

        event.latitude = start.location.getLatitude();
        event.longitude = start.location.getLongitude();
        event.timestamp = start.timestamp;
        event.speed = convertToKmPerHour(start.location.getSpeed());
        event.distance = SCPSmartDriveManager.getInstance(this).trip.distance;
        event.odometer = getOdometer(event.distance);

        if (movementDirection != -1) {
            event.direction = movementDirection;
        }
        Location currentLocation = null;
        List<Float> forces = new ArrayList<>();
        // With more than two samples the distance adds each leg between consecutive samples; with
        // one or two it adds the straight distance from first to last, e.g. two samples 40 m apart
        // add 0.04 km to the trip distance copied above.
        if (data.size() > 2) {
            for (AccelerationHistoryEvent dataItem : data) {
                forces.add(dataItem.gForece);

                if (currentLocation == null) {
                    //set current location
                    currentLocation = dataItem.location;
                } else {

                    //add distance
                    event.distance += (dataItem.location.distanceTo(currentLocation)) / (1000);

                    //set current location
                    currentLocation = dataItem.location;
                }
            }

        } else {
            forces.add(start.gForece);
            forces.add(end.gForece);
            event.distance += start.location.distanceTo(end.location) / (1000);
        }
        // Acceleration and braking fill the Y fields, cornering the X fields.
        if (type.equals(EventType.DriverBehaviourAcceleration) || type.equals(EventType.DriverBehaviourExcessiveBraking)) {
            event.averageAccelerometerY = calculateAverage((ArrayList<Float>) forces);
            event.maximumAccelerometerY = Collections.max(forces);
            event.minimumAccelerometerY = Collections.min(forces);
        } else if (type.equals(EventType.DriverBehaviourCornering)) {
            event.averageAccelerometerX = calculateAverage((ArrayList<Float>) forces);
            event.maximumAccelerometerX = Collections.max(forces);
            event.minimumAccelerometerX = Collections.min(forces);
        }
        // Direction from the first sample's point to the last's.
        event.endDirection = getMovementDirection(start.location, end.location);
        event.startTime = start.timestamp;
        event.startLatitude = start.location.getLatitude();
        event.startLongitude = start.location.getLongitude();
        event.startSpeed = convertToKmPerHour(start.location.getSpeed());
        // End time is the moment of saving in UTC, not the last sample's time, so eventDuration
        // also covers the time until the run was closed.
        event.endTime = DateTime.now(DateTimeZone.UTC);
        event.endLatitude = end.location.getLatitude();
        event.endLongitude = end.location.getLongitude();
        event.endSpeed = convertToKmPerHour(end.location.getSpeed());
        event.eventDuration = (event.endTime.getMillis() - event.startTime.getMillis()) / 1000;
        event.type = type;
        event.trip = SCPSmartDriveManager.getInstance(this).trip;

        //forward event to broadcaster
        Intent broadcastIntent = new Intent("com.veldevan.android.RECEIVER_INTENT_KEY");
        // The event is broadcast before it is saved.
        broadcastIntent.putExtra("com.veldevan.android.EXCEPTION_KEY", event);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent);

        //store event
        mDbHelper.saveEvent(event);

    }

    /**
     * Adds a distance in km to the stored odometer without changing the stored value; only
     * updateOdometer persists a finished trip's distance.
     */
    private float getOdometer(float distance) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        return prefs.getFloat("OdometerValue", 0) + distance;
    }

    /**
     * Called once per kept trip in endTrip; reads then writes, with apply saving asynchronously.
     */
    private void updateOdometer(float distance) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        float currentValue = prefs.getFloat("OdometerValue", 0);
        prefs.edit().putFloat("OdometerValue", currentValue + distance).apply();
    }

    /**
     * Show status notification on notification bar
     *
     * @param s notification message
     */
    private void showNotification(String s) {

        // Reposts the ongoing foreground notification with new text under the fixed id 301, so
        // each call replaces the text instead of adding notifications. Tapping sends a broadcast
        // rather than opening an activity directly.
        Intent resultIntent = new Intent("com.veldevan.android.ACTION_CALL_CURRENT_TRIP_ACTIVITY");
        resultIntent.putExtra("com.veldevan.android.APP_ID_KEY", SCPSmartDriveManager.getInstance(this).getAppPrefix());
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getBroadcast(
                getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder =
                mNotificationHelper.getNotification(SCPSmartDriveManager.getInstance(this).getAppName(), s, R.drawable.ic_notification)
                        .setContentIntent(contentIntent)
                        .setVisibility(NotificationCompat.VISIBILITY_SECRET) //Do not reveal on lock screen
                        .setOngoing(true);

        ForegroundNotification.INSTANCE.setNotification(mBuilder.build());
        startForeground(301, ForegroundNotification.INSTANCE.getNotification());

    }

    /**
     * Displays a notification in order to engage the user
     */
    private void showTripStartStopNotification(boolean isEnd) {

        // No prompt or speech when no confirmation is needed: at trip end for beacon trips or with
        // auto-sending on, at start when a beacon triggered it.
        boolean playAudio;
        if (isEnd) {
            playAudio = !(SCPSmartDriveManager.getInstance(this).trip.isIBeaconDetected || tripAutoSendingPref);
        } else {
            playAudio = !mBeaconForTripDetected;
        }

        Timber.d("Should show notification/should Lizy speak? - %s", playAudio);
        if (!playAudio) {
            return;
        }

        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        if (am == null)
            return;

        // The app counts as foreground when its package owns the top task; the notification is
        // posted only when it does not, while speech runs in both cases.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);

        boolean foreground = (
                !taskInfo.isEmpty() &&
                        (taskInfo.get(0).topActivity.getPackageName().equalsIgnoreCase(mContext.getPackageName())));

        if (!foreground) {
            Intent resultIntent = new Intent("com.veldevan.android.ACTION_CALL_CURRENT_TRIP_ACTIVITY");
            resultIntent.putExtra("com.veldevan.android.APP_ID_KEY", SCPSmartDriveManager.getInstance(this).getAppPrefix());
            resultIntent.putExtra("com.veldevan.android.SHOULD_SHOW_QUESTION_DIALOG_KEY", true);

            //question type set as opposite
            resultIntent.putExtra("com.veldevan.android.QUESTION_TYPE_INTENT_KEY", !isEnd);
            // Request codes 1, 2 and 3 keep the PendingIntents distinct; the yes and no intents
            // share an action and differ only in extras, which PendingIntent matching ignores, so
            // one shared code with FLAG_UPDATE_CURRENT would give both buttons the last extras.
            PendingIntent contentIntent = PendingIntent.getBroadcast(
                    this, 1, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            String text = getString(isEnd ? R.string.end_question : R.string.start_question);
            NotificationCompat.Builder mBuilder =
                    mNotificationHelper.getNotification(SCPSmartDriveManager.getInstance(this).getAppName(), text, R.drawable.ic_notification)
                            .setPriority(NotificationCompat.PRIORITY_MAX) //allows the notification to pop up on the screen
                            .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS)
                            .setContentIntent(contentIntent);


            Intent yesIntent = new Intent("com.Scope.android.ACTION_NOTIFICATION_ACTION");
            yesIntent.putExtra("com.veldevan.android.NOTIFICATION_QUESTION_TYPE", isEnd); //question type
            yesIntent.putExtra("com.veldevan.android.NOTIFICATION_ACTION_TYPE", true); //yes
            contentIntent =
                    PendingIntent.getBroadcast(this, 2, yesIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Action yesAction = new NotificationCompat.Action(R.drawable.ic_action_accept, getString(R.string.yes), contentIntent);

            Intent noIntent = new Intent("com.Scope.android.ACTION_NOTIFICATION_ACTION");
            noIntent.putExtra("com.veldevan.android.NOTIFICATION_QUESTION_TYPE", isEnd); //question type
            noIntent.putExtra("com.veldevan.android.NOTIFICATION_ACTION_TYPE", false); //no
            contentIntent =
                    PendingIntent.getBroadcast(this, 3, noIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Action noAction = new NotificationCompat.Action(R.drawable.ic_action_remove, getString(R.string.no), contentIntent);

            mBuilder.addAction(yesAction);
            mBuilder.addAction(noAction);

            mNotificationHelper.notify(DIALOG_NOTIFICATION_REF, mBuilder);
        }

        String question = isEnd ? mContext.getString(R.string.end_question) : mContext.getString(R.string.start_question);
        // Spoken answers are matched exactly against yes and no; the first match goes straight to
        // the notification receiver as if its button were pressed, and other results are ignored.
        mLizyHelper.speakAndWaitForAnswer(question, isEnd, new LizyHelper.Listener() {
            @Override
            public void lizyFinishedWithResult(ArrayList<String> results) {
                Intent intent = new Intent();
                for (String result : results) {
                    Timber.i("Listen result:%s", result);
                    if (result.equals("yes")) {
                        intent.putExtra("com.veldevan.android.NOTIFICATION_ACTION_TYPE", true);
                        intent.putExtra("com.veldevan.android.NOTIFICATION_QUESTION_TYPE", isEnd);
                        mNotificationActionReceiver.onReceive(mContext, intent);
                        break;
                    } else if (result.equals("no")) {
                        intent.putExtra("com.veldevan.android.NOTIFICATION_ACTION_TYPE", false);
                        intent.putExtra("com.veldevan.android.NOTIFICATION_QUESTION_TYPE", isEnd);
                        mNotificationActionReceiver.onReceive(mContext, intent);
                        break;
                    }
                }
            }

            @Override
            public void lizyFinishedWithError(String error) {
                Timber.d("Lizy - No answer recognized");
            }
        });
    }

    /**
     * Remove dialog notification
     */
    private void removeDialogNotification() {

        mNotificationHelper.clearNotifications(DIALOG_NOTIFICATION_REF);
    }

    /**
     * Calculates average of and array list of floats
     *
     * @param list ArrayList of floats
     * @return average of the floats in the list
     */
    private float calculateAverage(ArrayList<Float> list) {

        // Returns 0 for a null or empty list; 0.41, 0.46 and 0.51 average 0.46.
        float ret = 0;
        if (list != null && !list.isEmpty()) {
            for (float f : list)
                ret += f;
            ret = ret / list.size();
        }
        return ret;
    }

    /**
     * m/s to km/h: 10 m/s is 36 km/h.
     */
    private float convertToKmPerHour(float speed) {
        return speed * 3.6f;
    }

    /**
     * Connect to activity recognition client providing current activity info
     */
    private synchronized void setupActivityRecognitionClient() {

        // The client is kept, but each call builds a fresh PendingIntent with FLAG_CANCEL_CURRENT,
        // cancelling the previous one, and asks for updates every 3000 ms delivered to
        // ActivityRecognitionService.
        if (mActivityRecognitionClient == null) {
            //connect to activity recognition client
            mActivityRecognitionClient = ActivityRecognition.getClient(mContext);
        }

        // Play services availability is only logged; the update request is made anyway.
        int connectionResult = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
        if (connectionResult != ConnectionResult.SUCCESS) {
            Timber.w("GooglePlay services unavailable: " + connectionResult);
        }

        Intent intent = new Intent(mContext, ActivityRecognitionService.class);
        mActivityRecognitionPendingIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Task<Void> task = mActivityRecognitionClient.requestActivityUpdates(3000L, mActivityRecognitionPendingIntent);
        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Timber.d("Connected to Activity Recognition Service");
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Timber.d("Connection to Activity Recognition Service failed");
            }
        });
    }

    /**
     * Removes updates and cancels the PendingIntent; the client object stays for a later setup.
     */
    private void disableActivityRecognitionClient() {
        if (mActivityRecognitionClient != null) {
            mActivityRecognitionClient.removeActivityUpdates(mActivityRecognitionPendingIntent);
            if (mActivityRecognitionPendingIntent != null)
                mActivityRecognitionPendingIntent.cancel();
        }

    }

    /**
     * Handles an activity update.
     *
     * @param activityResult The result of a successful activity detection.
     */
    private void handleDetectedActivity(ActivityRecognitionResult activityResult) {
        Timber.i("DetectedActivity type:" + activityResult.getMostProbableActivity().getType() + ", confidence:" + activityResult.getMostProbableActivity().getConfidence());
        // Counts as in a vehicle only for IN_VEHICLE above 35 confidence; IN_VEHICLE at 30 stays
        // false, though currentActivity still records IN_VEHICLE.
        boolean vehicleDetected = (activityResult.getMostProbableActivity().getType() == DetectedActivity.IN_VEHICLE
                && activityResult.getMostProbableActivity().getConfidence() > 35);

        currentActivity = activityResult.getMostProbableActivity().getType();
        Timber.i("Activity Update Vehicle positive:" + vehicleDetected + "  Beacon still in range:" + mIBeaconInRange);

        SCPSmartDriveManager smartDriveManager = SCPSmartDriveManager.getInstance(mContext);
        //iBeacons in range
        if (mIBeaconInRange && !smartDriveManager.tripInProgress) {
            // A beacon in range before a trip overrides recognition.
            currentActivity = DetectedActivity.IN_VEHICLE;
            vehicleDetected = true;
        }

        //IF AUTOSTOP IS ENABLED
        if (autostopPref && (vehicleDetected || smartDriveManager.tripInProgress)) {
            // Autostop and autostart share one value, so this branch covers automatic mode
            // whenever a vehicle is seen or a trip runs; nothing here acts while the start
            // countdown runs.
            Timber.i("handleDetectedActivity startTimerIsRunning:" + startTimerIsRunning);

            //If start timer is not running
            if (!startTimerIsRunning) {
                //If in VEHICLE
                if (vehicleDetected) {
                    //cancel end trip timer if it is running
                    if (endTimerIsRunning) {
                        // Back in a vehicle during the end countdown: the pending events join the
                        // trip and the countdown stops.
                        approveAllUnapprovedEvents();
                        endTimerIsRunning = false;
                        mEndTripTimer.cancel();
                        Timber.i("Trip end timer canceled");
                    }

                    //if no trip is in progress
                    if (!smartDriveManager.tripInProgress) {
                        //If recording only when beacon has been detected && beacon is not in range, don't record trip
                        if (smartDriveManager.getTripRecordingOnlyWhenBeaconInRange() && !mIBeaconInRange)
                            return;
                            //start location updates if they are not running yet
                        else if (!startTimerIsRunning && !locationUpdatesStarted) {
                            //start location updates
                            startLocationUpdates();
                            // Pre-trip collection restarts from the next fix.
                            firstLocation = null;
                            Timber.i("firstLocation set to null 1");
                            Timber.i("Start Location updates - activity confidence lvl:%s", activityResult.getMostProbableActivity().getConfidence());
                        }

                    }
                    //not in vehicle
                } else {
                    //start trip end timer if speed is below 10 km/h
                    if (!endTimerIsRunning && smartDriveManager.getGPSSpeed() < 10) {
                        // A trip is in progress here, since this branch needs a vehicle or a
                        // running trip; the countdown starts at GPS speed under 10 km/h and keeps
                        // the latest fix as the end point.
                        endTimerIsRunning = true;
                        mEndTripTimer.start();
                        Timber.i("Trip end timer started");
                        finalLocation = location;
                    }
                }
            }
            //AUTOSTOP DISABLED OR NOT IN VEHICLE WITHOUT TRIP
        } else {
            // Reached with automatic mode off, or with no vehicle and no trip; it only starts or
            // stops location updates, and does nothing during an end countdown.
            Timber.i("handleDetectedActivity endTimerIsRunning:" + endTimerIsRunning);

            //if no trip end timer is running
            if (!endTimerIsRunning) {
                //if auto start is enabled && in vehicle
                if (autostartPref && vehicleDetected) {
                    Timber.i("getTripRecordingOnlyWhenBeaconInRange:" + smartDriveManager.getTripRecordingOnlyWhenBeaconInRange() + "beacon in range: " + mIBeaconInRange);
                    //recording only when beacon is in range && beacon is not in range then don't start location updates
                    if (smartDriveManager.getTripRecordingOnlyWhenBeaconInRange() && !mIBeaconInRange)
                        return;
                        //start location updates if start timer is not running
                    else if (!startTimerIsRunning) {

                        startLocationUpdates();

                    }
                } else if (!vehicleDetected && !startTimerIsRunning) {
                    //stop location updates
                    if (locationUpdatesStarted) {
                        // With no vehicle and no start countdown, updates stop, which also clears
                        // the pre-trip window.
                        stopLocationUpdates();
                    }
                }
            }
        }
    }

    /**
     * Stops all running timers
     */
    private void cancelTimers() {

        // Before the end countdown is dropped, a running active trip is marked as a beacon trip
        // when the beacon is in range and GPS speed is at least 10 km/h.
        if (mEndTripTimer != null) {
            mEndTripTimer.cancel();
            SCPSmartDriveManager smartDriveManager = SCPSmartDriveManager.getInstance(mContext);
            // mark active trip as beacon trip if the beacon is in range while driving
            if (smartDriveManager.activeTripInProgress() && !smartDriveManager.trip.isIBeaconDetected && mIBeaconInRange && smartDriveManager.getGPSSpeed() >= 10)
                SCPSmartDriveManager.getInstance(mContext).trip.isIBeaconDetected = true;
        }
        endTimerIsRunning = false;
        if (mStartTripTimer != null) {
            mStartTripTimer.cancel();
        }
        // Start-side state is reset so the next detection begins afresh: beacon flag, serial (kept
        // while the beacon is in range), pre-trip window and question notification.
        mBeaconForTripDetected = false;
        if (!mIBeaconInRange) {
            //forget serial number when beacon is not in range
            unitSerialNumber = null;
        }
        tripStartLocationBuffer = null;
        startTimerIsRunning = false;
        removeDialogNotification();

        Intent intent = new Intent("com.Scope.android.ACTION_TIMERS_HAVE_STOPED");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        Timber.i("Timers canceled");
    }

    /**
     * Executed when user presses NO button on dialog to start/stop a trip
     */
    private void noButtonPressed() {

        // Declining the start question starts a passive trip, whose set trip status keeps the
        // movement from re-arming the start timer; declining the end question only cancels the
        // countdown and the trip goes on.
        if (startTimerIsRunning) {
            startTrip(TripMode.Passive);
        } else {
            cancelTimers();
        }
    }

    /**
     * Register listener for broadcasts
     */
    private void registerBroadcastReceivers() {

        // All receivers are local broadcasts within the app; onDestroy unregisters each field set
        // here.
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        //register for broadcast to start trip
        IntentFilter filter = new IntentFilter("com.Scope.android.ACTION_START_TRIP");
        mStartTripReceiver = new StartTripReceiver();
        localBroadcastManager.registerReceiver(mStartTripReceiver, filter);
        //register for broadcast to end trip
        IntentFilter intentFilter = new IntentFilter("com.Scope.android.ACTION_END_TRIP");
        mEndTripReceiver = new EndTripReceiver();
        localBroadcastManager.registerReceiver(mEndTripReceiver, intentFilter);
        //brodcast for checking unfinished trip
        IntentFilter filter1 = new IntentFilter("com.veldevan.android.ACTION_CHECK_SERVICE_STATUS");
        mCheckStatusReceiver = new CheckStatusReceiver();
        localBroadcastManager.registerReceiver(mCheckStatusReceiver, filter1);
        //broadcast for cancel timer
        IntentFilter filter2 = new IntentFilter("com.veldevan.android.ACTION_CANCEL_TIMER");
        mCancelTimerReceiver = new CancelTimerReceiver();
        localBroadcastManager.registerReceiver(mCancelTimerReceiver, filter2);
        //broadcast for Activity Recognition
        IntentFilter filter3 = new IntentFilter("com.veldevan.android.ACTION_ACTIVITY_CHANGED");
        mActivityRecognitionReceiver = new ActivityRecognitionReceiver();
        localBroadcastManager.registerReceiver(mActivityRecognitionReceiver, filter3);
        //broadcast for Notification actions
        IntentFilter filter4 = new IntentFilter("com.Scope.android.ACTION_NOTIFICATION_ACTION");
        mNotificationActionReceiver = new NotificationActionReceiver();
        localBroadcastManager.registerReceiver(mNotificationActionReceiver, filter4);
        //broadcast for action that there are no trips to send
        IntentFilter filter5 = new IntentFilter("com.veldevan.android.ACTION_NO_TRIPS");
        mTripsSentReceiver = new TripsSentReceiver();
        localBroadcastManager.registerReceiver(mTripsSentReceiver, filter5);
        //broadcast for action that service should stop
        IntentFilter filter6 = new IntentFilter("com.veldevan.android.ACTION_KILL_SERVICE");
        mKillServiceReceiver = new KillServiceReceiver();
        localBroadcastManager.registerReceiver(mKillServiceReceiver, filter6);
    }

    /**
     * Receives the broadcast that there are no trips to send and updates the notification
     */
    private class TripsSentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            //update notification
            showNotification(getResources().getString(R.string.trip_ended));

        }

    }

    /**
     * Lazily obtains the reference-counted ORMLite helper; onDestroy releases it.
     */
    private DatabaseHelper getDbHelper() {
        if (mDbHelper == null) {
            mDbHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return mDbHelper;
    }

    /**
     * Broadcast to start trip
     */
    private class StartTripReceiver extends BroadcastReceiver {

        /**
         * Manual start; startTrip ends any running trip first.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            //start trip as Active
            startTrip(TripMode.Active);
        }
    }

    /**
     * Broadcast to stop trip
     */
    private class EndTripReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // During an end countdown finalLocation was already set when it started and is kept;
            // otherwise the latest fix is used.
            if (!endTimerIsRunning)
                finalLocation = location;

            // Activity and end fix are copied because endTrip resets currentActivity to 100.
            int activity = currentActivity;
            Location tempFinalLocation = finalLocation;

            //end trip and stop service if needed
            endTrip(true);
            // A manual stop while still in a vehicle above 10 km/h is followed by a passive trip,
            // so start detection does not at once record the ongoing drive as a new active trip.
            if (autostartPref && activity == DetectedActivity.IN_VEHICLE && tempFinalLocation != null && convertToKmPerHour(tempFinalLocation.getSpeed()) > 10) {
                startTrip(TripMode.Passive);
            }
        }
    }

    /**
     * Broadcast to check if service is running properly
     */
    private class CheckStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing extra counts as internal and runs the full unfinished-trip check; external
            // checks only refresh the UI.
            boolean internal = intent.getBooleanExtra("com.veldevan.android.IS_INTERNAL_STATUS_CHECK", true);

            if (internal) {
                checkForUnfinishedTrips();
            } else {
                //update Ui
                updateUI();
            }
        }
    }

    /**
     * Broadcast to cancel start/stop timer
     */
    private class CancelTimerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            noButtonPressed();
        }
    }

    /**
     * Handles broadcast from Activity Recognition API
     */
    private class ActivityRecognitionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Results without the extra are ignored.
            ActivityRecognitionResult result = intent.getParcelableExtra("com.veldevan.android.ACTIVITY_RESULT_KEY");
            if (result != null)
                handleDetectedActivity(result);
        }
    }

    /**
     * Handles broadcast to stop the trip service
     */
    private class KillServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            stopSelf();
        }
    }

    //implementation of CountDownTimer for STARTING and STOPPING a trip
    private class TripTimer extends CountDownTimer {

        private boolean isEndTimer;

        TripTimer(long millisInFuture, long countDownInterval, boolean isEndTimer) {
            super(millisInFuture, countDownInterval);
            this.isEndTimer = isEndTimer;
        }

        @Override
        public void onTick(long millisUntilFinished) {

            SCPSmartDriveManager smartDriveManager = SCPSmartDriveManager.getInstance(mContext);

            // Seconds are truncated, so 29999 ms reads as 29.
            long remainingSeconds = millisUntilFinished / 1000;
            Timber.i("timer seconds:" + remainingSeconds + "   speed:" + smartDriveManager.getGPSSpeed());

            // For an active trip, ticks under 30 seconds broadcast a countdown question and the
            // tick reading 30 triggers the notification, speech and dialog once. A passive trip's
            // end countdown runs silently.
            if (isEndTimer) {
                //if trip is active
                if (smartDriveManager.trip.mode == TripMode.Active) {

                    //if remaining seconds are below 30 to show question
                    if (remainingSeconds < 30) {

                        Intent intent = new Intent("com.veldevan.android.ACTION_SHOW_QUESTION");
                        intent.putExtra("com.veldevan.android.QUESTION_TYPE_INTENT_KEY", false);
                        intent.putExtra("com.veldevan.android.SECONDS_UNTIL_FINISH_INTENT_KEY", remainingSeconds);

                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    } else if (remainingSeconds == 30) {

                        // show notification
                        showTripStartStopNotification(true);

                        //show dialog unless recording only when beacon is in range
                        if (!smartDriveManager.getTripRecordingOnlyWhenBeaconInRange()) {
                            Intent intent = new Intent("com.veldevan.android.ACTION_SHOW_DIALOG");
                            intent.putExtra("com.veldevan.android.QUESTION_TYPE_INTENT_KEY", false);
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                        }
                    }
                }

            } else {
                //broadcast show question
                Intent intent = new Intent("com.veldevan.android.ACTION_SHOW_QUESTION");
                // The start countdown broadcasts the question with the seconds left on every tick.
                intent.putExtra("com.veldevan.android.QUESTION_TYPE_INTENT_KEY", true);
                intent.putExtra("com.veldevan.android.SECONDS_UNTIL_FINISH_INTENT_KEY", remainingSeconds);

                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        }

        @Override
        public void onFinish() {
            Timber.d("Timer Finished");
            // Activity is reset to none before acting, as endTrip also does.
            currentActivity = 100;
            //if trip end timer
            if (isEndTimer) {
                endTimerIsRunning = false;
                // The flag is cleared before endTrip, whose cancelTimers clears it again.
                endTrip(true);
                if (FlurryAgent.isSessionActive()) {
                    FlurryAgent.logEvent("Auto Trip End Event");
                }
            } else {
                //start trip in active mode
                startTrip(TripMode.Active);
                // Start-side state is cleared after startTrip; when GPS is off and no trip
                // started, this still resets the countdown so detection can arm it again.
                mBeaconForTripDetected = false;
                if (!mIBeaconInRange) {
                    unitSerialNumber = null;
                }
                startTimerIsRunning = false;
                tripStartLocationBuffer = null;
                if (FlurryAgent.isSessionActive()) {
                    FlurryAgent.logEvent("Auto Trip Start Event");
                }
            }
        }
    }

    /**
     * Applies preference changes to the running service by key; keys not listed are ignored.
     */
    SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {

                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

                    switch (key) {
                        case "Autostart":
                            // Turning automatic mode on rebuilds both timers and resumes activity
                            // updates; turning it off drops activity updates and stops the service
                            // unless an active trip is being recorded, in which case only a
                            // running start countdown is cancelled.
                            autostartPref = sharedPreferences.getBoolean(key, true);
                            autostopPref = autostartPref;

                            //reset auto-stop timer if active
                            if (autostopPref) {
                                createTripEndTimer();
                                endTimerIsRunning = false;
                            } else if (endTimerIsRunning) {
                                cancelTimers();
                            }

                            if (autostartPref) {
                                createTripStartTimer();
                                startTimerIsRunning = false;
                                setupActivityRecognitionClient();
                            } else {
                                disableActivityRecognitionClient();
                                if (SCPSmartDriveManager.getInstance(RecordTripService.this).tripInProgress &&
                                        SCPSmartDriveManager.getInstance(RecordTripService.this).trip.mode == TripMode.Active) {
                                    //if trip start timer is running cancel it
                                    if (startTimerIsRunning)
                                        cancelTimers();
                                } else {
                                    stopSelf();
                                }
                            }
                            break;

                        case "StopThreshold":
                            // A running end countdown restarts from the full new duration, e.g.
                            // changing 5 to 10 minutes mid-countdown gives a fresh 600000 ms;
                            // cancelTimers also resets the start-side state.
                            autostopThresholdPref = sharedPreferences.getFloat("StopThreshold", 5);

                            //reset auto-stop timer
                            if (autostopPref) {
                                if (endTimerIsRunning) {
                                    cancelTimers();
                                    createTripEndTimer();
                                    endTimerIsRunning = true;
                                    mEndTripTimer.start();
                                    Timber.i("Restarting end timer");
                                } else {
                                    createTripEndTimer();
                                }
                            }
                            break;

                        case "com.veldevan.mhub.TRIP_AUTO_SENDING_PREF":
                            tripAutoSendingPref = sharedPreferences.getBoolean(key, false);
                            break;

                        case "BreakingThreshold":
                            brakingThreshold = Float.parseFloat(sharedPreferences.getString("BreakingThreshold", "0.4"));
                            break;

                        case "AcceleratingThreshold":
                            accelerationThreshold = Float.parseFloat(sharedPreferences.getString("AcceleratingThreshold", "0.4"));
                            break;

                        case "CorneringThreshold":
                            corneringThreshold = Float.parseFloat(sharedPreferences.getString("CorneringThreshold", "0.35"));
                            break;

                        case "com.veldevan.mhub.PREF_DETECT_ACCELERATION":
                            detectAcceleration = sharedPreferences.getBoolean("com.veldevan.mhub.PREF_DETECT_ACCELERATION", true);
                            break;

                        case "com.veldevan.mhub.PREF_DETECT_BRAKING":
                            detectBraking = sharedPreferences.getBoolean("com.veldevan.mhub.PREF_DETECT_BRAKING", true);
                            break;

                        case "com.veldevan.mhub.PREF_DETECT_CORNERING":
                            detectCornering = sharedPreferences.getBoolean("com.veldevan.mhub.PREF_DETECT_CORNERING", true);
                            break;

                        case "DataFeedPref":
                            dataFeedPref = sharedPreferences.getBoolean(key, false);
                            Timber.i("dataFeed pref:%s", dataFeedPref);
                            // Switching the feed on shuts the real location and activity sources
                            // before loading it; switching it off, as stopDataFeeding does,
                            // restores them, while location updates restart only on the next
                            // startLocationUpdates call.
                            if (dataFeedPref) {
                                stopLocationUpdates();
                                stopSensors();
                                disableActivityRecognitionClient();
                                initDataFeeder();
                            } else {
                                setupActivityRecognitionClient();
                                setupLocationApiClient();
                            }
                            break;
                    }
                }
            };

    private class NotificationActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Missing extras read as false, which means no to the start question.
            boolean actionType = intent.getBooleanExtra("com.veldevan.android.NOTIFICATION_ACTION_TYPE", false);
            boolean questionType = intent.getBooleanExtra("com.veldevan.android.NOTIFICATION_QUESTION_TYPE", false);
            // A question type of true is the end question: yes ends the trip, yes to the start
            // question starts an active one, and no to either goes through noButtonPressed.
            if (actionType) {
                //YES
                if (questionType) {
                    //END TRIP
                    endTrip(true);
                } else {
                    //START TRIP - ACTIVE
                    startTrip(TripMode.Active);

                }
            } else {
                //NO
                noButtonPressed();
            }

            //talk with foreground application
            ActivityManager am = (ActivityManager) mContext.getSystemService(ACTIVITY_SERVICE);

            if (am == null)
                return;

            // An approved start with the app in front goes to the foreground activity as a
            // broadcast; every other answer goes to LizyHelper with the same three flags.
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
            boolean foreground = !taskInfo.isEmpty()
                    && taskInfo.get(0).topActivity.getPackageName().equalsIgnoreCase(mContext.getPackageName());

            //app in foreground and trip start approved: notify current foreground activity
            if (foreground && !questionType && actionType) {
                Intent btnYesBroadcastIntent = new Intent("com.veldevan.android.FOREGROUND_TRIP_START_APPROVED");
                btnYesBroadcastIntent.putExtra("sayText", true);
                btnYesBroadcastIntent.putExtra("yesPressed", true);
                btnYesBroadcastIntent.putExtra("startDialog", true);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(btnYesBroadcastIntent);
            } else {
                Bundle bundle = new Bundle();
                bundle.putBoolean("sayText", true);
                bundle.putBoolean("yesPressed", actionType);
                bundle.putBoolean("startDialog", !questionType);
                mLizyHelper.tripStartEndQuestion(bundle);
            }

        }


    }

    @Override
    public void myCarDetected(String serial) {

        // Any detection also sets the serial used by the next trip.
        Timber.i("MyCar beacon detected " + serial);
        mIBeaconInRange = true;
        if (startTimerIsRunning) {
            mBeaconForTripDetected = true;
        }
        unitSerialNumber = serial;
        SCPSmartDriveManager smartDriveManager = SCPSmartDriveManager.getInstance(mContext);

        // mark active trip as beacon trip when driving
        if (smartDriveManager.activeTripInProgress() && !smartDriveManager.trip.isIBeaconDetected && !endTimerIsRunning) {
            // A running trip becomes a beacon trip only at 10 km/h or more outside an end
            // countdown, and scanning then stops.
            if (smartDriveManager.getGPSSpeed() >= 10) {
                smartDriveManager.trip.isIBeaconDetected = true;
                // Stop scanning for iBeacons when we are sure that we are in Trip
                mIBHelper.stopBeaconsManager();
            }
        }

        // Without an active trip the beacon acts as a full-confidence in-vehicle result, which may
        // start location updates.
        if (!smartDriveManager.activeTripInProgress()) {
            //treat beacon in range as in-vehicle activity
            ActivityRecognitionResult result = new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.IN_VEHICLE, 100), System.currentTimeMillis(), System.currentTimeMillis());
            handleDetectedActivity(result);
        }

    }


    @Override
    public void myCarNotDetected() {
        Timber.i("MyCar beacon lost");
        // Losing the beacon feeds a STILL result, which with a trip running can start the end
        // countdown, and clears the missing-beacons alert.
        mIBeaconInRange = false;
        ActivityRecognitionResult result = new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.STILL, 100), System.currentTimeMillis(), System.currentTimeMillis());
        handleDetectedActivity(result);
        // cancel missing beacons notification
        cancelMissingBeacons();
    }

    @Override
    public void periodicMyVehicleStatusUpdate(boolean inRange, String serial) {
        Timber.i("Periodic MyVehicle update:" + inRange + " serial:" + serial);

        // Only a change of range state calls the detect or lost handler, so repeated reports of
        // the same state do nothing.
        if (mIBeaconInRange != inRange) {
            mIBeaconInRange = inRange;

            if (mIBeaconInRange) {
                myCarDetected(serial);
            } else {
                myCarNotDetected();
            }
        }
    }

    /**
     * Morning mode (2) checks once per date from 07:00 on and then switches the helper to regular
     * mode (1) even when the day's check was already done; regular mode notifies or clears on each
     * report. Nothing happens while a morning notification is still showing.
     */
    @Override
    public void onMissingBeaconsChecked(ArrayList<MissingActivityMessage> messages, int mode) {
        //if morning check is not yet shown
        if (!mMorningCheckShown) {

            //morning sync mode
            if (mode == 2) {

                Calendar currentCalendar = Calendar.getInstance();
                String currentDate = MORNING_CHECK_DATE_FORMAT.format(currentCalendar.getTime());
                // At 06:45 the hour is 6, so no check; at 07:10 with yesterday's date stored, the
                // check runs and stores today's date.
                boolean shouldDoMorningCheck = (currentCalendar.get(Calendar.HOUR_OF_DAY) > 6 && !currentDate.equals(getLastMorningCheck()));
                if (shouldDoMorningCheck) {
                    if (messages.size() > 0) {
                        //if there are missing beacons then notify
                        notifyMissingBeacons(messages, true);
                    } else {
                        //cancel missing beacons notification
                        cancelMissingBeacons();
                    }

                    //set last morning check has been done
                    setLastMorningCheck(currentDate);
                }

                //switch to regular checking mode
                mIBHelper.setCheckingMode(1);
            } else {
                if (messages.size() > 0) {
                    //if there are missing beacons then notify
                    notifyMissingBeacons(messages, false);
                } else {
                    //cancel missing beacons notification
                    cancelMissingBeacons();
                }
            }
        }
    }

    /**
     * Only the first missing item is spoken, in long or short form depending on whether its
     * address and last-seen time are known, while the notification lists every item, one per line.
     */
    private void notifyMissingBeacons(ArrayList<MissingActivityMessage> messages, boolean morningCheck) {
        if (!messages.isEmpty()) {
            MissingActivityMessage message = messages.get(0);
            if (message.lastKnownAddress != null && message.lastTimeSeen != null) {

                mLizyHelper.speakAssetMissing(message);
            } else {
                mLizyHelper.speakAssetMissingShort(message);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (MissingActivityMessage message : messages) {
            if (message.lastKnownAddress != null && message.lastTimeSeen != null) {
                String text = SmartDriveUtils.INSTANCE.formatString(mContext.getString(R.string.i_beacons_assets_missing),
                        new String[]{message.beaconName, message.activityName,
                                message.lastKnownAddress, message.lastTimeSeen});
                sb.append(text);
            } else {
                String text = SmartDriveUtils.INSTANCE.formatString(mContext.getString(R.string.i_beacons_assets_missing_short),
                        new String[]{message.beaconName, message.activityName});
                sb.append(text);
            }
            // A newline follows each item, including the last, once any text has been appended.
            if (sb.length() != 0) sb.append('\n');
        }
        Intent intent = new Intent("com.veldevan.mhub.app.IBEACONS_NOTIFICATION");
        intent.putExtra("EXTRA_MISSING_BEACONS_TEXT", sb.toString());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext, NotificationHelper.PRIMARY_CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentText(sb.toString())
                .setContentIntent(pendingIntent);
        if (morningCheck) {

            // Only the morning notification carries a delete intent, whose action matches the
            // receiver that clears mMorningCheckShown.
            PendingIntent deletePintent = PendingIntent.getBroadcast(mContext, 0, new Intent("com.veldevan.mhub.app.ACTION_MORNING_CHECK_DELETED"), PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentTitle(mContext.getString(R.string.today_missing_beacons_title))
                    .setDeleteIntent(deletePintent);
        } else {
            builder.setContentTitle(mContext.getString(R.string.missing_beacons_title));
        }
        NotificationManager mng = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (mng != null) {
            mng.notify(NOTIFICATION_MISSING_BEACONS, builder.build());
        }
        // A regular notification leaves the flag false, so morning checks stay possible.
        mMorningCheckShown = morningCheck;
    }

    private BroadcastReceiver mMorningCheckDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mMorningCheckShown = false;
        }
    };

    private void cancelMissingBeacons() {
        NotificationManager mng = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (mng != null) {
            mng.cancel(NOTIFICATION_MISSING_BEACONS);
        }
    }

    /**
     * commit writes synchronously, so the date is stored before the next check reads it.
     */
    public void setLastMorningCheck(String date) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putString("PREF_LAST_MORNING_CHECK", date);
        editor.commit();
    }

    public String getLastMorningCheck() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString("PREF_LAST_MORNING_CHECK", "");
    }

    /**
     * Scans one extracted file and, once the scan completes, opens it as the feed and starts
     * reading; unzipFile creates one per file, so each completed scan replaces the reader.
     */
    private class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

        private MediaScannerConnection mMs;
        private File mFile;

        SingleMediaScanner(Context context, File f) {
            mFile = f;
            mMs = new MediaScannerConnection(context, this);
            mMs.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            mMs.scanFile(mFile.getAbsolutePath(), null);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            mMs.disconnect();
            // start input
            try {
                Timber.i("starting data feed");
                FileInputStream fileInputStream = new FileInputStream(mFile);
                dataFeederBufferedReader = new BufferedReader(new InputStreamReader(fileInputStream));
                //read line
                handler.post(readLineFromDataFeeder);
            } catch (Exception e) {
                Timber.e(e);
                stopDataFeeding();
            }
        }
    }

    /**
     * Replays the feed one line every 10 ms on the service handler while the feed preference
     * holds; when it is off the reader is closed and the chain stops.
     */
    private Runnable readLineFromDataFeeder = new Runnable() {
        @Override
        public void run() {

            try {
                if (dataFeedPref) {
                    String line = dataFeederBufferedReader.readLine();

                    if (line == null) {
                        //this is the last line restore motion activity to still
                        ActivityRecognitionResult result = new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.STILL, 100), System.currentTimeMillis(), System.currentTimeMillis());
                        handleDetectedActivity(result);

                        // At the end of the file a STILL result and a zero-speed copy of the last
                        // fix are fed so autostop sees the vehicle stop; the copy keeps the last
                        // accuracy, so it passes the 50 m filter whenever the last fix did.
                        if (RecordTripService.this.location != null) {
                            Location location = new Location("");
                            location.setLatitude(RecordTripService.this.location.getLatitude());
                            location.setLongitude(RecordTripService.this.location.getLongitude());
                            location.setBearing(RecordTripService.this.location.getBearing());
                            location.setAltitude(RecordTripService.this.location.getAltitude());
                            location.setAccuracy(RecordTripService.this.location.getAccuracy());
                            location.setSpeed(0);
                            onLocationChanged(location);
                        }
                        stopDataFeeding();
                        return;
                    }

                    // The next read is scheduled before this line is processed.
                    handler.postDelayed(readLineFromDataFeeder, 10); // read next line after 10 ms

                    PreRecordedTripItem currentItem = new PreRecordedTripItem(line);

                    // Lines reach onLocationChanged only while location updates count as started
                    // and the location differs from the previous line; motion activity 1 means in
                    // vehicle, anything else still, and is sent only when it changes.
                    if (locationUpdatesStarted &&
                            (previousItem == null || currentItem.locationDiffersFrom(previousItem))) {
                        Location location = currentItem.getLocationObject();
                        onLocationChanged(location);
                    }


                    if (previousItem == null || currentItem.motionActivity != previousItem.motionActivity) {
                        DetectedActivity detectedActivity = null;
                        if (currentItem.motionActivity == 1) {
                            detectedActivity = new DetectedActivity(DetectedActivity.IN_VEHICLE, 100);
                        } else {
                            detectedActivity = new DetectedActivity(DetectedActivity.STILL, 100);
                        }

                        ActivityRecognitionResult result = new ActivityRecognitionResult(detectedActivity, System.currentTimeMillis(), System.currentTimeMillis());
                        handleDetectedActivity(result);
                    }
                    previousItem = currentItem;
                } else {
                    dataFeederBufferedReader.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    private void initDataFeeder() {
        Timber.i("initializing data feeder");
        // A passive trip is ended before the feed loads; an active trip keeps running.
        if (SCPSmartDriveManager.getInstance(this).trip != null && SCPSmartDriveManager.getInstance(this).trip.mode == TripMode.Passive) {
            endTrip(false);
        }

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The default name is a single space; the feed loads only if the named file exists in the
        // external files directory.
        String zipFileName = pref.getString("DataFeedFilenamePref", " ");
        File file = new File(getExternalFilesDir(null), zipFileName);
        if (file.exists()) {
            try {
                File dataFeedDirectory = new File(getExternalCacheDir(), "dataFeed");
                // Extracted under dataFeed in the external cache; each extracted file is handed to
                // a media scanner, which starts the feed.
                unzipFile(file, dataFeedDirectory);
                //debugging
                File[] files = dataFeedDirectory.listFiles();
                if (files != null) {
                    for (File f : files) {
                        Timber.i(f.getName());
                    }
                }
            } catch (IOException e) {
                Timber.e(e);
            }
        }
    }

    private void unzipFile(File zipFile, File targetDirectory) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(
                new BufferedInputStream(new FileInputStream(zipFile)))) {
            ZipEntry ze;
            int count;
            byte[] buffer = new byte[8192];
            // The trailing separator makes the prefix test exact, so a sibling directory such as
            // dataFeedX does not pass.
            String targetPath = targetDirectory.getCanonicalPath() + File.separator;
            while ((ze = zis.getNextEntry()) != null) {
                File file = new File(targetDirectory, ze.getName());
                //reject entries that would be written outside the target directory
                if (!(file.getCanonicalPath() + File.separator).startsWith(targetPath))
                    throw new IOException("Entry outside target directory: " + ze.getName());
                File dir = ze.isDirectory() ? file : file.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs())
                    throw new FileNotFoundException("Failed to ensure directory: " +
                            dir.getAbsolutePath());
                if (ze.isDirectory())
                    continue;
                try (FileOutputStream fout = new FileOutputStream(file)) {
                    while ((count = zis.read(buffer)) != -1)
                        fout.write(buffer, 0, count);
                } finally {
                    // The scanner is created in finally, so a file is scanned even after a failed
                    // write.
                    new SingleMediaScanner(mContext, file);
                }
            }
        }
    }

    private void stopDataFeeding() {
        Timber.i("dataFeeding stoped");
        try {
            if (dataFeederBufferedReader != null) {
                dataFeederBufferedReader.close();
            }
        } catch (IOException e) {
            Timber.e(e);
        }
        //clean prefs
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Clearing DataFeedPref with commit notifies the preference listener, which restores the
        // real location and activity clients when the value was true.
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("DataFeedFilenamePref", "");
        editor.putBoolean("DataFeedPref", false);
        editor.commit();

        //clean leftover files if any
        File dataFeedDirectory = new File(getExternalCacheDir(), "dataFeed");
        File[] files = dataFeedDirectory.listFiles();

        if (files != null) {
            for (File file : files) {
                if (file.delete()) Timber.i("dataFeed file deleted");
            }
        }

    }

    private LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            super.onLocationResult(locationResult);
            // Only the newest location of each batch is used.
            onLocationChanged(locationResult.getLastLocation());
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            super.onLocationAvailability(locationAvailability);
            // propagate location availability to main screen
            LocalBroadcastManager
                    .getInstance(mContext)
                    .sendBroadcast(new Intent("com.veldevan.android.ACTION_LOCATION_AVAILABILITY")
                            .putExtra("com.veldevan.android.KEY_LOCATION_AVAILABLE", locationAvailability.isLocationAvailable()));
        }
    };

    //Runnable whose task is to record the trip to database
    private Runnable recordTripTask = new Runnable() {
        @Override
        public void run() {

            // Reposts itself first, so it ticks every second until stopSensors removes it.
            handler.postDelayed(this, ONE_SECOND);
            ++time;

            SCPSmartDriveManager smartDriveManager = SCPSmartDriveManager.getInstance(mContext);

            //update trip max speed if needed
            if (smartDriveManager.getGPSSpeed() > smartDriveManager.trip.maxSpeed) {
                smartDriveManager.trip.maxSpeed = smartDriveManager.getGPSSpeed();
            }

            if (location != null) {
                //accurate location with a change in angle
                if (location.getAccuracy() <= 30 && savedLocation != null && getMovementAngleBetween(savedLocation, location) > 5) {
                    //create eventlocation if speed is high enough and move is bigger than 3 meters
                    if (location.distanceTo(savedLocation) > 3 && convertToKmPerHour(location.getSpeed()) > 10) {
                        // A turn of more than 5 degrees since the last saved event, on an accurate
                        // fix, more than 3 m away and above 10 km/h, saves a TachographData point;
                        // a turn that fails the distance or speed test saves nothing this tick,
                        // not even a regular position.
                        mDbHelper.updateTrip(smartDriveManager.trip);
                        saveEvent(location, EventType.TachographData);
                    }
                } else if (location.getAccuracy() <= 50 && time - savedTime > 20) {
                    // create regular position
                    if (allowRegularPositionUpdate) {
                        //save regular position (every 20 seconds)
                        mDbHelper.updateTrip(smartDriveManager.trip);
                        // Otherwise a regular position is saved after more than 20 ticks, at most
                        // every 21 seconds; a save at zero speed blocks further regular positions
                        // until a moving fix arrives, while savedTime still advances.
                        saveEvent(location, EventType.RegularPosition);

                        //set saved time
                        savedTime = time;

                        if (location.getSpeed() <= 0) {
                            allowRegularPositionUpdate = false;
                        }
                    } else {
                        savedTime = time;
                        Timber.i("Skipping regular position update because no movement has been detected since the last update");
                    }
                }

                Intent intent = new Intent("com.veldevan.android.ACTION_UPDATE_DISTANCE");
                // The displayed distance includes the pending stretch of an end countdown.
                intent.putExtra("com.veldevan.android.DISTANCE_INTENT_KEY", smartDriveManager.trip.distance + unapprovedDistance);

                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

            }
        }
    };
}
