/*
 * Singleton hub for trip recording. It keeps settings and the profiler configuration in the
 * default SharedPreferences, reads and changes stored trips through a DatabaseHelper obtained on
 * first use, and hands uploads to TransmissionManager. Trips are started and stopped by local
 * broadcasts. When auto-start is off, manualTripStart first starts RecordTripService and waits for
 * its "service is created" broadcast before broadcasting the start. Trip state set through
 * setTripStatus is mirrored into LiveData fields for observers. A stored trial end date schedules
 * a Handler task that turns auto-start off and broadcasts the trial end.
 */
package com.veldevan.mhub.app;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.veldevan.mhub.R;
import com.veldevan.mhub.connection.TransmissionManager;
import com.veldevan.mhub.connection.TransmissionManagerListener;
import com.veldevan.mhub.dal.DatabaseHelper;
import com.veldevan.mhub.enums.TripMode;
import com.veldevan.mhub.interaction.CCHelper;
import com.veldevan.mhub.logger.LogManager;
import com.veldevan.mhub.models.Event;
import com.veldevan.mhub.models.Trip;
import com.veldevan.mhub.mprofiler.MProfilerConfiguration;
import com.veldevan.mhub.utils.SingleLiveEvent;
import com.veldevan.mhub.utils.SmartDriveUtils;

import java.util.Date;
import java.util.List;

import org.joda.time.DateTime;

import timber.log.Timber;

/**
 * getInstance builds at most one instance per process. It keeps only the application context, so
 * it can outlive any activity.
 */
public class SCPSmartDriveManager {

    /**
     * Loaded from JSON in preferences at construction and replaced by setupProfilerConfiguration.
     * It stays null when nothing has been stored.
     */
    public MProfilerConfiguration mProfilerConfiguration;
    Class mainActivity;
    boolean tripInProgress = false;
    /**
     * Current trip. Its mode decides whether setTripStatus pushes the flag to
     * liveActiveTripInProgress and whether activeTripInProgress reports true.
     */
    Trip trip = null;
    private static SCPSmartDriveManager sInstance;
    private Context mContext;
    private DatabaseHelper mDatabaseHelper;
    /**
     * Created on the first schedule. The no-argument Handler binds to the calling thread's Looper,
     * so scheduling must run on a thread that has one.
     */
    private Handler trialEndHandler;
    /**
     * Starts false and follows tripInProgress only for active-mode trips or when no trip is set.
     */
    public MutableLiveData<Boolean> liveActiveTripInProgress = new MutableLiveData<>();
    public SingleLiveEvent<Void> liveTripEnded = new SingleLiveEvent<>();
    /**
     * Starts at 0, so getGPSSpeed returns 0 until another class posts a speed.
     */
    public MutableLiveData<Float> liveGPSSpeed = new MutableLiveData<>();
    /**
     * These flags live only in memory and reset to their defaults whenever the process restarts.
     */
    private boolean mMOTEnabled = false;
    private boolean mRecordOnlyBeaconTrips = false;
    private CCHelper mCCHelper;
    private boolean mIBeaconTripAutoSendingEnabled;

    private SCPSmartDriveManager(Context context) {

        // Keeping the application context stops the singleton from holding on to whatever Activity
        // first asked for it.
        mContext = context.getApplicationContext();

        // LiveData.setValue must run on the main thread, so the first getInstance call must come
        // from it.
        liveActiveTripInProgress.setValue(false);

        if (mProfilerConfiguration == null) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
            Gson gson = new Gson();
            // An empty default means no configuration was saved, and the field then stays null.
            String cfg = sharedPref.getString("com.veldevan.mhub.MPROFILER_CONFIGURATION", "");
            if(cfg.length() > 0) {
                mProfilerConfiguration = gson.fromJson(cfg, MProfilerConfiguration.class);
            }

            // Handler posts do not survive a process restart, so a stored future end date is
            // scheduled again at each construction.
            if (getTrialEndDate() != null) {
                scheduleTrialEndTask(getTrialEndDate());
            }
            
            Gson gson2 = new Gson();
            // Gson writes a null configuration as the text "null", so this log line also appears
            // on a fresh install.
            Log.i("MProfiler", gson2.toJson(mProfilerConfiguration));

            liveGPSSpeed.setValue(0f);
        }
    }

    /**
     * Synchronized, so two threads making the first call still share one instance. The context
     * only matters on the first call; later arguments are ignored.
     */
    public static synchronized SCPSmartDriveManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SCPSmartDriveManager(context.getApplicationContext());
        }

        return sInstance;
    }

    /**
     * Idempotent. It binds once and does nothing more until disconnectFromCCFramework clears the
     * helper.
     */
    public void connectToCCFramework() {
        if (mCCHelper == null) {
            mCCHelper = new CCHelper(mContext);
            mCCHelper.bindCCFramework(mContext);
        }
    }

    public void disconnectFromCCFramework() {
        if (mCCHelper != null) {
            mCCHelper.unbindCCFramework(mContext);
            // Clearing the field lets the next connect call create and bind a fresh helper.
            mCCHelper = null;
        }
    }

    /**
     * Saved as JSON under the same key the constructor reads, so the configuration is restored
     * after a restart. apply writes asynchronously.
     */
    public void setupProfilerConfiguration(MProfilerConfiguration cfg){
        mProfilerConfiguration = cfg;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPref.edit();
        Gson gson = new Gson();
        String cfgData = gson.toJson(cfg);
        editor.putString("com.veldevan.mhub.MPROFILER_CONFIGURATION", cfgData);
        editor.apply();
    }

    /**
     * Binds on demand, so callers never receive a null helper.
     */
    public CCHelper getCCHelper() {
        connectToCCFramework();
        return mCCHelper;
    }

    /**
     * Sets the application name which is used as application display name
     * when @string/notification_title is DriveProfiler.
     **/
    public void setAppName(String appName) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.veldevan.mhub.APP_NAME", appName);
        editor.apply();
    }

    /**
     * The stored name is used only when the resource title is exactly "DriveProfiler". For any
     * other title the resource wins and setAppName has no effect.
     */
    public String getAppName() {
        String name = mContext.getResources().getString(R.string.notification_title);
        if (name.equals("DriveProfiler")) {
            return PreferenceManager.getDefaultSharedPreferences(mContext).
                    getString("com.veldevan.mhub.APP_NAME", "DriveProfiler");
        }

        return name;
    }

    /**
     * Stored as epoch milliseconds. A value of 0 means no end date is set.
     */
    public Date getTrialEndDate(){
        long date = PreferenceManager.getDefaultSharedPreferences(mContext).getLong("com.veldevan.mhub.TRIAL_PERIOD_END_DATE", 0);
        if (date == 0) return null;

        return new Date(date);
    }

    /**
     * Checks if the trial period for using the app has ended or not
     * @return true if the trial has ended false if it hasn't
     */
    public boolean trialPeriodHasEnded() {
        // The trial has ended once now reaches the end time. For example, an end of 5,000 ms with
        // now at 5,000 ms returns true.
        Date trialDate = SCPSmartDriveManager.getInstance(mContext).getTrialEndDate();
        if (trialDate != null) {
            Date currentDate = new Date();
            return trialDate.getTime() <= currentDate.getTime();
        } else {
            return false;
        }
    }

    /**
     * endDate must not be null because getTime is called on it. A past date is saved without
     * scheduling a task, yet trialPeriodHasEnded then reports true.
     */
    public void setTrialEndDate(Date endDate) {
        //save the date in preferences
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putLong("com.veldevan.mhub.TRIAL_PERIOD_END_DATE", endDate.getTime()).apply();
        scheduleTrialEndTask(endDate);
    }

    private void scheduleTrialEndTask(Date endDate) {
        Date currentDate = new Date();
        // Only future dates are scheduled. For example, an end at 10:00 with now at 09:00 posts
        // the task with a delay of 3,600,000 ms.
        if (endDate != null && endDate.getTime() > currentDate.getTime()) {
            if (trialEndHandler == null) {
                trialEndHandler = new Handler();
            } else {
                // Removing the pending post first means a new end date replaces the old one rather
                // than firing twice.
                trialEndHandler.removeCallbacks(endTrialRunnable);
            }
            //set up the handler for expiring the trial on time
            trialEndHandler.postDelayed(endTrialRunnable, endDate.getTime() - currentDate.getTime());
        }
    }

    public Float getGPSSpeed() {
        return liveGPSSpeed.getValue();
    }

    public LiveData<Float> getLiveGPSSpeed() {
        return liveGPSSpeed;
    }

    public void setIBeaconTripAutoSending(boolean enabled) {
        mIBeaconTripAutoSendingEnabled = enabled;
    }

    public boolean isIBeaconTripAutoSendingEnabled() {
        return mIBeaconTripAutoSendingEnabled;
    }

    public void setMOTEnabled(boolean enabled) {
        mMOTEnabled = enabled;
    }

    public boolean getTripRecordingOnlyWhenBeaconInRange() {
        return mRecordOnlyBeaconTrips;
    }

    public void setTripRecordingOnlyWhenBeaconInRange(boolean enabled) {
        mRecordOnlyBeaconTrips = enabled;
    }

    public boolean getMOTEnabled() {
        return mMOTEnabled;
    }

    public void setAppNameAbbreviation(String nameAbbreviation) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.veldevan.mhub.APP_PREFIX", nameAbbreviation);
        editor.apply();
    }

    public void setLastSelectedUnitSerialNumber(String unitSN) {
        Timber.i("selected unit serial number:" + unitSN);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("com.veldevan.mhub.UNIT_SERIAL_NUMBER", unitSN);
        editor.apply();
    }

    /**
     * Returns null if nothing was ever saved or after logout has cleared it.
     */
    public String getLastSelectedUnitSerialNumber() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        return sharedPref.getString("com.veldevan.mhub.UNIT_SERIAL_NUMBER", null);
    }

    public String getAppPrefix() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        return sharedPref.getString("com.veldevan.mhub.APP_PREFIX", "SD_Android");
    }

    /**
     * Combines the prefix with the device's ANDROID_ID. For example, the default prefix and an id
     * of "42" give "SD_Android_42".
     */
    public String getUniqueID() {
        String android_id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        return getAppPrefix() + "_" + android_id;
    }

    public void setTripActivity(Class activity) {
        mainActivity = activity;
    }

    /**
     * Clears the selected unit, then deletes every trip and event, and only then broadcasts the
     * kill action. Data is therefore gone before the service is told to stop.
     */
    public void logout() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        sharedPref.edit()
                .remove("com.veldevan.mhub.UNIT_SERIAL_NUMBER")
                .apply();
        setLastSelectedUnitSerialNumber(null);

        deleteAllTrips();

        // broadcast message to kill the service.
        Intent killServiceIntent = new Intent("com.veldevan.android.ACTION_KILL_SERVICE");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(killServiceIntent);
    }

    public boolean activeTripInProgress() {
        Timber.i("tripInProgress - " + tripInProgress + " trip.mode - " +( trip == null ? "trip null" : trip.mode));
        // The && short-circuits, so trip.mode is read only while tripInProgress is true.
        return tripInProgress && trip.mode == TripMode.Active;
    }

    /**
     * Looks for a RecordTripService running under this app's uid and returns without starting
     * anything if it finds one. Otherwise it starts the service in the foreground, which requires
     * the service to call startForeground soon after it starts.
     */
    public void runRecordTripService() {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (RecordTripService.class.getName().equals(service.service.getClassName())) {
                if (mContext.getApplicationInfo().uid == service.uid) {
                    new LogManager().i("PhoneAsMHub", "Running service UID:" + service.uid);
                    return;
                }
            }
        }
        new LogManager().i("PhoneAsMHub", "Starting new service");

        Intent serviceIntent = new Intent(mContext, RecordTripService.class);
        ContextCompat.startForegroundService(mContext, serviceIntent);
    }

    public void enableTripAutoStart() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("Autostart", true);
        editor.apply();
    }

    public void disableTripAutoStart() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("Autostart", false);
        editor.apply();
    }

    /**
     * Defaults to true, so auto-start is on until disableTripAutoStart or the trial-end task
     * writes false.
     */
    public boolean isTripAutoStartEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("Autostart", true);
    }

    public void setTripAutoSendingEnabled(boolean enabled) {
        SmartDriveUtils.INSTANCE.setBooleanPreference(mContext, "com.veldevan.mhub.TRIP_AUTO_SENDING_PREF", enabled);
    }

    /**
     * The read and write overloads share one preference, which defaults to false.
     */
    public boolean resendFailedTrips() {
        return SmartDriveUtils.INSTANCE.getBooleanPreference(mContext, "PREF_AUTOSEND_FAILED_TRIPS", false);
    }

    public void resendFailedTrips(boolean enabled) {
        SmartDriveUtils.INSTANCE.setBooleanPreference(mContext, "PREF_AUTOSEND_FAILED_TRIPS", enabled);
    }

    public boolean isTripAutoSendingEnabled() {
        return SmartDriveUtils.INSTANCE.getBooleanPreference(mContext, "com.veldevan.mhub.TRIP_AUTO_SENDING_PREF", false);
    }

    public void manualTripStart() {
        // With auto-start on, the start broadcast goes out at once. Otherwise the service is
        // started first and the trip starts when its creation broadcast arrives.
        if (isTripAutoStartEnabled()) {
            startTrip();
        } else {
            // Unregistering first keeps repeated calls from registering the receiver twice, which
            // would make LocalBroadcastManager deliver the creation broadcast to it twice.
            LocalBroadcastManager.getInstance(mContext)
                    .unregisterReceiver(serviceIsCreatedBroadcast);
            LocalBroadcastManager.getInstance(mContext)
                    .registerReceiver(serviceIsCreatedBroadcast, new IntentFilter("com.veldevan.android.ACTION_SERVICE_IS_CREATED"));
            runRecordTripService();
        }
    }

    public void manualTripStop() {
        Intent intentStopTrip = new Intent("com.Scope.android.ACTION_END_TRIP");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentStopTrip);
    }

    /**
     * Returns null when there is no current trip.
     */
    public DateTime getTripStartTime() {
        if (trip != null) {
            return trip.startTime;
        } else {
            return null;
        }
    }

    public List<Trip> getAllTrips() {
        // The helper is fetched lazily in every data method and then reused for later calls.
        if (mDatabaseHelper == null)
            mDatabaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
        return mDatabaseHelper.getAllFinishedTrips();
    }

    public List<Trip> getAllUnsentTrips() {
        if (mDatabaseHelper == null)
            mDatabaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);

        return mDatabaseHelper.getAllFinishedAndUnsentTrips();
    }

    public List<Trip> getAllUnsentTripsWithSerialNumber(String unitSN) {
        if (mDatabaseHelper == null)
            mDatabaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);

        return mDatabaseHelper.getAllFinishedTripsRecorderWithSerialNumber(unitSN);
    }

    public void deleteTrip(Trip trip) {

        if (mDatabaseHelper == null)
            mDatabaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);

        // When deleting the latest trip, save the car's position from the next trip's end.
        List<Trip> mTripList = mDatabaseHelper.getAllFinishedTrips();
        // Index 0 is treated as the latest trip. The saved car position moves to the end point of
        // the trip at index 1, which needs at least two trips and an end record on that trip.
        if (mTripList.indexOf(trip) == 0 && mTripList.size() > 1) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            if (mTripList.get(1) != null && mTripList.get(1).tripEnd != null) {
                sharedPreferences.edit().putFloat("CarLatitudePref", (float) mTripList.get(1).tripEnd.endLatitude).putFloat("CarLongitudePref", (float) mTripList.get(1).tripEnd.endLongitude).apply();
            }
        }
        // The stored odometer drops by the deleted trip's distance. See subtractOdometer for when
        // the new value is not saved.
        subtractOdometer(trip.distance);
        for (Trip t : mTripList) {
            // Events of every later trip are shifted down so their readings stay continuous. For
            // example, with a 12 km trip deleted, an event reading 150 becomes 138.
            if (t.startTime.isAfter(trip.startTime)) {
                for (Event e : t.events) {
                    e.odometer -= trip.distance;
                    mDatabaseHelper.updateEvent(e);
                }
            }
        }
        mDatabaseHelper.deleteTrip(trip);
        mTripList.remove(trip);
    }

    public void deleteAllTrips() {
        if (mDatabaseHelper == null)
            mDatabaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
        mDatabaseHelper.deleteAllTrips();
        mDatabaseHelper.deleteAllEvents();
    }

    /**
     * Joins two trips when the gap from one trip's end to the other's start is in [0, 15 min),
     * which is 900,000 ms. For example, an end at 10:00:00 and a start at 10:14:59 are joined, but
     * a start at 10:15:00 is not. The earlier trip is always passed first. mDatabaseHelper is
     * obtained here if no earlier call has set it.
     */
    public boolean joinTrips(Trip firstTrip, Trip secondTrip) {
        if (mDatabaseHelper == null)
            mDatabaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
        // 15 minutes is 900,000 ms.
        final long fifteenMinutes = 60 * 15 * 1000;
        // Case where secondTrip ended first: it is passed to the helper first, followed by
        // firstTrip.
        if ((firstTrip.tripStart.timestamp.getMillis() - secondTrip.tripEnd.timestamp.getMillis()) >= 0 &&
                (firstTrip.tripStart.timestamp.getMillis() - secondTrip.tripEnd.timestamp.getMillis()) < fifteenMinutes) {
            mDatabaseHelper.joinTrips(secondTrip, firstTrip);
            return true;
        }
        // Case where firstTrip ended first. Overlapping trips give negative gaps in both checks
        // and return false.
        if ((secondTrip.tripStart.timestamp.getMillis() - firstTrip.tripEnd.timestamp.getMillis()) >= 0 &&
                (secondTrip.tripStart.timestamp.getMillis() - firstTrip.tripEnd.timestamp.getMillis()) < fifteenMinutes) {
            mDatabaseHelper.joinTrips(firstTrip, secondTrip);
            return true;
        }
        return false;
    }

    /**
     * The tryingToResend flag goes straight to TransmissionManager. The single-argument overload
     * sends false.
     */
    public void sendTrip(Trip trip, boolean tryingToResend) {
        TransmissionManager.getInstance(mContext).transferSingleTrip(trip, tryingToResend);
    }

    public void sendTrip(Trip trip) {
        sendTrip(trip, false);
    }

    public void sendAllTrips() {
        if (mDatabaseHelper == null)
            mDatabaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);

        // Sends every finished trip whether or not it was already sent. sendAllUnsentTrips limits
        // the list to unsent ones.
        List<Trip> tripList = mDatabaseHelper.getAllFinishedTrips();
        TransmissionManager.getInstance(mContext).transferTrips(tripList);
    }

    public void sendAllUnsentTrips() {
        if (mDatabaseHelper == null)
            mDatabaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);

        List<Trip> unsentTripList = mDatabaseHelper.getAllFinishedAndUnsentTrips();
        TransmissionManager.getInstance(mContext).transferTrips(unsentTripList);
    }

    /**
     * Listeners are kept by the TransmissionManager singleton, so each add needs a matching
     * remove.
     */
    public void addTransferListener(TransmissionManagerListener listener) {
        TransmissionManager.getInstance(mContext).addListener(listener);
    }

    public void removeTransferListener(TransmissionManagerListener listener) {
        TransmissionManager.getInstance(mContext).removeListener(listener);
    }

    void setTripStatus(boolean status) {
        // The flag is always updated. The LiveData changes only when there is no trip or the trip
        // is active, and it must be set on the main thread.
        tripInProgress = status;
        if (trip == null || trip.mode == TripMode.Active)
            liveActiveTripInProgress.setValue(tripInProgress);
    }

    void notifyTripEnding() {
        liveTripEnded.postCall();
    }

    /**
     * Broadcasts an IN_VEHICLE detection at 100 confidence, with the current time as both the time
     * and the elapsed value. Receivers of the activity-changed action handle it like a real
     * detection.
     */
    public void sendFakeActivityUpdate(Context context) {
        Intent intent = new Intent("com.veldevan.android.ACTION_ACTIVITY_CHANGED");
        intent.putExtra("com.veldevan.android.ACTIVITY_RESULT_KEY", new ActivityRecognitionResult(new DetectedActivity(DetectedActivity.IN_VEHICLE, 100), System.currentTimeMillis(), System.currentTimeMillis()));
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void startTrip() {
        // LOCATION_PROVIDERS_ALLOWED holds a comma-separated list of providers, so the check is a
        // substring test for "gps".
        String provider = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        if (provider.contains("gps")) { //if gps is enabled
            Intent intentStartTrip = new Intent("com.Scope.android.ACTION_START_TRIP");
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intentStartTrip);
        } else {
            this.showGPSDisabledAlertToUser(mContext);
        }

    }

    private void subtractOdometer(float distance) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
        // -1 is the default when no odometer has been stored.
        float odometer = sharedPreferences.getFloat("OdometerValue", -1);

        odometer -= distance;

        // Negative results are not saved. For example, 100 minus 30 saves 70, while 20 minus 30
        // gives -10 and leaves 20 in place, and an unset value of -1 is never replaced.
        if (odometer >= 0) {
            sharedPreferences.edit().putFloat("OdometerValue", odometer).apply();
        }
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. The positive button opens the location
     * settings, and the negative button only closes the dialog.
     */
    private void showGPSDisabledAlertToUser(final Context context) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(context.getString(R.string.gps_disabled_title))
                .setMessage(context.getString(R.string.gps_disabled_text))
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.gps_enable_button),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                Intent callGPSSettingIntent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                context.startActivity(callGPSSettingIntent);
                            }
                        });
        alertDialogBuilder.setNegativeButton(context.getString(R.string.button_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }

    /**
     * One-shot receiver: it starts the trip, then unregisters itself so a later creation broadcast
     * does not start another one.
     */
    private BroadcastReceiver serviceIsCreatedBroadcast = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            startTrip();
            LocalBroadcastManager.getInstance(context)
                    .unregisterReceiver(serviceIsCreatedBroadcast);
        }
    };

    /**
     * Runs when the trial ends. Auto-start is turned off first, then the trial-end action is
     * broadcast locally.
     */
    private Runnable endTrialRunnable = new Runnable() {
        @Override
        public void run() {
            disableTripAutoStart();
            Intent broadcastIntent = new Intent("com.veldevan.mhub.TRIAL_PERIOD_END_DATE");
            LocalBroadcastManager.getInstance(mContext).
                    sendBroadcast(broadcastIntent);
        }
    };


    /**
     * Subclasses implement onLocationAvailable. A broadcast without the extra is reported as
     * false.
     */
    public static abstract class LocationAvailabilityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean bLocationAvailable = intent.getBooleanExtra("com.veldevan.android.KEY_LOCATION_AVAILABLE", false);
            onLocationAvailable(bLocationAvailable);
        }

        public abstract void onLocationAvailable(boolean isLocationAvailable);
    }

    /**
     * Registers with the local broadcast manager. Each registration needs a matching
     * unregisterLocationAvailabilityReceiver call with the same receiver.
     */
    public void registerLocationAvailabilityReceiver(LocationAvailabilityReceiver receiver) {
        IntentFilter filter = new IntentFilter("com.veldevan.android.ACTION_LOCATION_AVAILABILITY");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(receiver, filter);
    }

    public void unregisterLocationAvailabilityReceiver(LocationAvailabilityReceiver receiver) {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(receiver);
    }
}
