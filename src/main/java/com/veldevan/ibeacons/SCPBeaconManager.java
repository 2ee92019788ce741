/*
 * Ranges Bluetooth beacon advertisements through the AltBeacon library, matches them to beacons
 * stored through DbHelper and publishes the result from one shared instance as a LiveData beacon
 * list and an in-car flag. Each ranging cycle runs checkBeacon on every sighting, times out stale
 * entries in checkBeaconStatuses, notifies BeaconsListeners and, while a car beacon is in range,
 * checks user activities for missing beacons. Range changes go through beaconIn and beaconOut,
 * which drive car callbacks, address lookups, a daily battery check and local broadcasts. Edits to
 * activities and beacons write the database, refresh the live list and then go to the server
 * through CCHelper when online; offline, they set a flag that uploadChangesToPortal clears.
 * start() must run before scanning begins, stop() and close() release resources, and a Bluetooth
 * receiver stops and restarts scanning with the adapter.
 */
package com.veldevan.ibeacons;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.veldevan.ibeacons.api.MultipleResponseListener;
import com.veldevan.ibeacons.api.ServiceCallback;
import com.veldevan.ibeacons.api.ServiceResponse;
import com.veldevan.ibeacons.db.DbHelper;
import com.veldevan.ibeacons.interaction.CCHelper;
import com.veldevan.ibeacons.interaction.SDHelper;
import com.veldevan.ibeacons.model.ActivityBeacon;
import com.veldevan.ibeacons.model.ScpBeacon;
import com.veldevan.ibeacons.model.TimeBoundaries;
import com.veldevan.ibeacons.model.UserActivity;
import com.veldevan.ibeacons.util.GeocodingTask;
import com.veldevan.ibeacons.util.NetworkUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.logging.Logger;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.bluetooth.BluetoothMedic;

import timber.log.Timber;

/**
 * Acts as the BeaconConsumer for AltBeacon: the library binds its scanning service through
 * bindService and unbindService below, which forward to the application context, and then calls
 * onBeaconServiceConnect, where ranging begins.
 */
@SuppressWarnings("MissingPermission")
public class SCPBeaconManager implements BeaconConsumer {

    private static final String TAG = SCPBeaconManager.class.getSimpleName();
    /**
     * Receives the live beacon list after every ranging cycle and after Bluetooth turns off; both
     * paths walk it by index from the end and log any exception a listener throws instead of
     * letting it propagate.
     */
    private ArrayList<BeaconsListener> mBeaconsListeners;

    /**
     * Registered in start() as the only parser after the library's default parsers are cleared, so
     * only frames matching this layout are ranged; checkBeacon reads the three identifiers it
     * yields as UUID, major and minor.
     */
    private static final String BEACON_LAYOUT = "m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24";

    //battery service beacons
    private static final String APS_IBEACON_UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
    /**
     * checkBeacon ignores any ranged beacon whose first identifier does not equal one of these
     * strings, compared case-insensitively; beaconIn uses the same UUID to decide whether the
     * daily battery check applies.
     */
    private static final String[] mAcceptableDevices = {APS_IBEACON_UUID };

    /**
     * A beacon counts as gone once it has not been seen for more than this long: last seen at 0
     * and checked at 125000 ms gives 125000 > 120000, so it times out, while a check at exactly
     * 120000 ms does not.
     */
    private static final long TIMEOUT_PERIOD_BEACON_MS = TimeUnit.SECONDS.toMillis(120);
    /**
     * Used only with the notification built by createForegroundNotification, when SDHelper reports
     * no foreground notification to share.
     */
    private static final Integer FOREGROUND_NOTIFICATION_ID = 20191;
    private static final String NOTIFICATION_CHANNEL_ID = "SCPBeaconForegroundChannelId";
    private static final String NOTIFICATION_NAME = "SCPBeaconForegroundNotificationName";

    /**
     * Created on the first getInstance call and kept for the life of the process; the context
     * passed on later calls is ignored.
     */
    private static SCPBeaconManager sSCPBeaconManager = null;
    /**
     * Set true whenever a local change could not be sent because the device was offline; only
     * uploadChangesToPortal clears it, from its success callback.
     */
    private static final String PREF_CHANGED_OFFLINE = "PREF_CHANGED_OFFLINE";

    /**
     * Local broadcast sent from beaconIn when a battery reading for the matching beacon is below
     * 2.7.
     */
    public static final String IBEACON_LOW_BATTERY_BROADCAST = "com.veldevan.ibeacons.IBEACON_LOW_BATTERY_BROADCAST";

    /**
     * Application context, so the singleton does not hold on to an activity or service.
     */
    private Context mContext;
    private DbHelper mDatabaseHelper;
    private CCHelper mCCHelper;
    private SDHelper mSDHelper;
    /**
     * True while a beacon for which isMyCar() holds is in range: beaconIn sets it, beaconOut and
     * the constructor clear it, and the ranging callback checks user activities only while it is
     * true. Values are posted, so getValue can lag behind the latest post.
     */
    private MutableLiveData<Boolean> userIsInCar;
    /**
     * Holds paired beacons loaded from the database plus unpaired accepted beacons seen over the
     * air. checkBeacon and checkBeaconStatuses change the current list in place and repost it,
     * while refreshBeacons, clearInRangeBeaconList and logout replace it with a new list.
     */
    private MutableLiveData<List<ScpBeacon>> scpBeacons;
    /**
     * Registered once by either start overload, so calling both does not register it twice;
     * close() unregisters it and sets it back to null.
     */
    private BluetoothBroadcastReceiver mBluetoothBroadcastReceiver;
    /**
     * Set by start(Listener, CheckingMode) and cleared by stop(); every use checks it for null
     * first.
     */
    private Listener mListener;
    /**
     * Only created on API 18 and later, and every call on it sits behind the same version check.
     */
    private BLEBatteryManager mBLEBatteryManager;
    /**
     * Guards start() and stop() so the AltBeacon setup and teardown run once per start and stop
     * pair.
     */
    private boolean mIsStarted;

    /**
     * CURRENTLY_ACTIVE keeps activities for which UserActivity.isActive holds at the moment of the
     * check; TODAY_ACTIVE keeps those for which isActiveToday holds.
     */
    public enum CheckingMode {CURRENTLY_ACTIVE, TODAY_ACTIVE}

    /**
     * Chooses which activities the ranging callback checks; the Bluetooth receiver switches it to
     * CURRENTLY_ACTIVE when the adapter turns on.
     */
    private CheckingMode mCheckingMode = CheckingMode.TODAY_ACTIVE;

    /**
     * Assigned in start(); stop() only touches it after isStarted() is true, so it is set by then.
     */
    private org.altbeacon.beacon.BeaconManager altBeaconManager;
    private BackgroundPowerSaver backgroundPowerSaver;
    /**
     * All identifiers are null, so the region matches every beacon the registered parser
     * recognises; filtering by UUID happens in checkBeacon instead.
     */
    private Region backgroundRegion = new Region("backgroundRegion",
            null, null, null);

    // Forwards only warnings and errors to Timber
    private Logger mLogger = new Logger() {
        @Override
        public void w(String tag, String message, Object... args) {
            // The tag argument is dropped in every override; Timber supplies its own tag.
            Timber.w(message, args);
        }

        @Override
        public void w(Throwable t, String tag, String message, Object... args) {
            Timber.w(t, message, args);
        }

        @Override
        public void e(String tag, String message, Object... args) {
            Timber.e(message, args);
        }

        @Override
        public void e(Throwable t, String tag, String message, Object... args) {
            Timber.e(t, message, args);
        }

        @Override
        public void d(String tag, String message, Object... args) {
        }

        @Override
        public void d(Throwable t, String tag, String message, Object... args) {
        }

        @Override
        public void i(String tag, String message, Object... args) {
        }

        @Override
        public void i(Throwable t, String tag, String message, Object... args) {
        }

        @Override
        public void v(String tag, String message, Object... args) {
        }

        @Override
        public void v(Throwable t, String tag, String message, Object... args) {
        }
    };

    /**
     * The LiveData objects must exist before setScpBeacons or setInVehicle post to them, and the
     * database helper must exist before getPairedBeacons reads from it. LiveData.setValue must run
     * on the main thread, so the first getInstance call has to come from it.
     */
    private SCPBeaconManager(Context context) {
        scpBeacons = new MutableLiveData<>();
        // Gives getValue an empty list straight away; the stored beacons posted two lines below
        // only replace it once the main looper runs the post, so code reading getValue before then
        // sees no beacons.
        scpBeacons.setValue(new ArrayList<>());
        userIsInCar = new MutableLiveData<>();
        mBeaconsListeners = new ArrayList<>();
        mContext = context.getApplicationContext();   //to decrease leak memory chance
        mDatabaseHelper = DbHelper.getHelper(mContext);

        setScpBeacons(getPairedBeacons());
        mCCHelper = new CCHelper(mContext);
        // Bound once here for the life of the instance; close() unbinds it.
        mCCHelper.bindCCFramework();

        setInVehicle(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mBLEBatteryManager = new BLEBatteryManager(mContext);
        }
    }

    /**
     * Returns the same instance to every caller; only the first caller's context is used.
     */
    public static SCPBeaconManager getInstance(Context context) {
        if (sSCPBeaconManager == null)
            sSCPBeaconManager = new SCPBeaconManager(context);
        return sSCPBeaconManager;
    }

    /**
     * Stores the Listener that gets car and missing-beacon callbacks, sets the mode, runs the
     * shared start(), then registers the Bluetooth state receiver unless either overload already
     * did.
     */
    public void start(Listener listener, CheckingMode mode) {
        mListener = listener;
        setCheckingMode(mode);

        start();

        if (mBluetoothBroadcastReceiver == null) {
            IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            mBluetoothBroadcastReceiver = new BluetoothBroadcastReceiver();
            mContext.registerReceiver(mBluetoothBroadcastReceiver, bluetoothFilter);
        }
    }

    /**
     * Same sequence as the Listener overload, but routes callbacks to the given SDHelper and
     * leaves any existing Listener in place.
     */
    public void start(SDHelper sdHelper, CheckingMode mode) {
        mSDHelper = sdHelper;
        setCheckingMode(mode);

        start();

        if (mBluetoothBroadcastReceiver == null) {
            IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            mBluetoothBroadcastReceiver = new BluetoothBroadcastReceiver();
            mContext.registerReceiver(mBluetoothBroadcastReceiver, bluetoothFilter);
        }
    }

    /**
     * On the first call after construction or stop(), resets every stored beacon to out of area,
     * reloads the list, configures AltBeacon and starts the once-a-minute car report. Binding to
     * the scanning service happens inside the SDHelper callback, so ranging begins only after that
     * lookup answers, while mIsStarted is set at once.
     */
    public void start() {
        Timber.d("Starting beacon manager! Bluetooth is enabled: %s", bluetoothIsEnabled());
        if (!isStarted()) {
            // Clears in-area flags left from an earlier session, so a stored beacon only counts as
            // in range after it is ranged again, and checkBeacon then fires beaconIn on its next
            // sighting.
            DbHelper.getHelper(mContext).setAllBeaconsToBeOutOfArea();
            setScpBeacons(getPairedBeacons());

            altBeaconManager = org.altbeacon.beacon.BeaconManager.getInstanceForApplication(mContext);

            // Removing the library's default parsers leaves BEACON_LAYOUT as the only format
            // ranged.
            altBeaconManager.getBeaconParsers().clear();
            altBeaconManager.getBeaconParsers().add(new BeaconParser().
                    setBeaconLayout(BEACON_LAYOUT));

            // A separate SDHelper used only to fetch the current foreground notification; it is
            // unbound at the end of the callback once scanning is configured.
            final SDHelper notificationSDHelper = new SDHelper(mContext);
            notificationSDHelper.getCurrentForegroundNotification(new SDHelper.GetNotificationListener() {
                @Override
                public void onNotificationReceived(Notification notification, int notificationId) {
                    // Without a notification from SDHelper, scanning runs under this class's own
                    // notification and ID; otherwise it shares the notification SDHelper reports,
                    // with its ID.
                    if (notification == null) {
                        altBeaconManager.enableForegroundServiceScanning(createForegroundNotification().build(), FOREGROUND_NOTIFICATION_ID);
                    } else {
                        altBeaconManager.enableForegroundServiceScanning(notification, notificationId);
                    }
                    // Scheduled scan jobs are turned off so scanning runs in the foreground
                    // service enabled above.
                    altBeaconManager.setEnableScheduledScanJobs(false);
                    // Background and foreground use the same 3000 ms scan and 5000 ms pause, so a
                    // ranging callback arrives roughly every 8 s; against the 120 s timeout, a
                    // beacon has to be missed for about 15 cycles before it is reported gone.
                    altBeaconManager.setBackgroundBetweenScanPeriod(5000);
                    altBeaconManager.setBackgroundScanPeriod(3000);
                    altBeaconManager.setForegroundBetweenScanPeriod(5000);
                    altBeaconManager.setForegroundScanPeriod(3000);
                    altBeaconManager.bind(SCPBeaconManager.this);
                    altBeaconManager.unbind(SCPBeaconManager.this);
                    altBeaconManager.bind(SCPBeaconManager.this);
                    notificationSDHelper.unbindSDFramework();
                }
            });

            // Lets the library switch between its foreground and background scan periods as the
            // app moves in and out of the background; both sets of periods are equal here.
            backgroundPowerSaver = new BackgroundPowerSaver(mContext);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On Lollipop and later, BluetoothMedic may power-cycle the adapter when scans
                // fail.
                BluetoothMedic.getInstance().enablePowerCycleOnFailures(mContext);
            }

            // Runs periodicRunnable now and then every 60 s until stop().
            startPeriodicVehicleUpdates();
        } else {
            Timber.d("Beacon Manager was already started");
        }
        // Set in both branches, so a repeated call leaves the flag true.
        mIsStarted = true;
    }

    /**
     * Clears the Listener, stops ranging, cancels the car report and unbinds. Only start(Listener,
     * ...) sets the Listener again, so a restart through start() alone, as after a Bluetooth off
     * and on cycle, runs without one.
     */
    public void stop() {
        Timber.d("Stopping beacon manager");
        if (isStarted()){
            mListener = null;
            try {
                // Any failure here is logged at info level and teardown continues.
                altBeaconManager.stopRangingBeaconsInRegion(backgroundRegion);
            } catch (Exception e){
                Timber.i(e);
            }
            stopPeriodicVehicleUpdates();
            altBeaconManager.unbind(this);
        }
        mIsStarted = false;
    }

    /**
     * Releases the OrmLite helper, unbinds CCHelper and unregisters the Bluetooth receiver;
     * ranging is left to stop().
     */
    public void close() {
        OpenHelperManager.releaseHelper();
        if (mCCHelper != null) {
            mCCHelper.unbindCCFramework();
        }
        if (mBluetoothBroadcastReceiver != null) {
            mContext.unregisterReceiver(mBluetoothBroadcastReceiver);
            mBluetoothBroadcastReceiver = null;
        }
    }

    public boolean isStarted() {
        return mIsStarted;
    }

    public CheckingMode getCheckingMode() {
        return mCheckingMode;
    }

    public void setCheckingMode(CheckingMode checkingMode) {
        mCheckingMode = checkingMode;
    }

    /**
     * Returns the list object held by the LiveData, not a copy, so later in-place changes show
     * through it.
     */
    public List<ScpBeacon> getBeacons() {
        return scpBeacons.getValue();
    }

    public LiveData<List<ScpBeacon>> getLiveBeacons() {
        return scpBeacons;
    }

    public LiveData<Boolean> getLiveInCarStatus() {
        return userIsInCar;
    }

    /**
     * Rebuilds the live list after database changes. Stored beacons are reloaded, and each entry
     * of the current list that matches one passes on its in-area flag; the fresh copy is saved and
     * gets beaconIn if in range. Example: current list [A in area, U unpaired], database now [A,
     * B]: A is matched and reported in, B keeps its stored state, and U has no match so it is
     * appended, giving [A, B, U].
     */
    private void refreshBeacons(){
        List<ScpBeacon> beacons = getPairedBeacons();
        // Only update beacons that already exist in inRangeBeacons and delete unpaired beacons
        for (ScpBeacon inRangeBeacon : scpBeacons.getValue()){
            boolean shouldAdd = true;

            for (ScpBeacon pairedBeacon : beacons){
                // Matching relies on ScpBeacon.equals; the inner loop does not break, so every
                // equal stored entry is updated.
                if (pairedBeacon.equals(inRangeBeacon)){
                    pairedBeacon.isInArea = inRangeBeacon.isInArea;
                    mDatabaseHelper.updateBeacon(pairedBeacon);
                    // beaconIn runs again on each refresh while the beacon is in range, so
                    // car-detected callbacks can repeat after any activity edit.
                    if(pairedBeacon.isInArea){
                        beaconIn(pairedBeacon);
                    }
                    shouldAdd = false;
                }
            }
            // Beacon exists but was unpaired in the background
            if (inRangeBeacon.paired && shouldAdd){
                inRangeBeacon.name = mContext.getString(R.string.unpaired_beacon_name);
                inRangeBeacon.paired = false;
                inRangeBeacon.activityBeacons.clear();
                if (inRangeBeacon.isInArea) {
                    beaconOut(inRangeBeacon);
                }
            }

            // Check for beacons that have never been seen before previously
            if (shouldAdd){
                beacons.add(inRangeBeacon);
            }
        }
        setScpBeacons(beacons);
    }

    /**
     * No duplicate check is made: a listener added twice is notified twice per update.
     */
    public void addListener(BeaconsListener listener) {
        if (mBeaconsListeners == null) {
            mBeaconsListeners = new ArrayList<>();
        }
        mBeaconsListeners.add(listener);
    }

    public void removeListener(BeaconsListener listener) {
        mBeaconsListeners.remove(listener);
    }

    /**
     * Empties the stored activities, the stored beacons and the live list; ranging continues, so
     * accepted beacons seen afterwards come back as unpaired entries.
     */
    public void logout() {
        mDatabaseHelper.clearUserActivities();
        mDatabaseHelper.clearAllBeacons();
        setScpBeacons(new ArrayList<ScpBeacon>());
    }

    /**
     * Handles one ranged beacon: only beacons with an accepted UUID go on, a known entry is
     * refreshed and a new one is appended as unpaired.
     */
    private void checkBeacon(Beacon beacon) {
        if (beacon.getExtraDataFields().size() > 0 || beacon.getDataFields().size() > 0) {
            long batteryLevel = beacon.getDataFields().get(0);
            Log.i(TAG,"beacon battery:"+batteryLevel);
        }

        boolean isContains = false;

        // The loop does not stop at the first match; isContains ends true if any accepted UUID
        // equals id1.
        for (String mAcceptableDevice : mAcceptableDevices){
            if (beacon.getId1().toString().equalsIgnoreCase(mAcceptableDevice)){
                isContains = true;
            }
        }

        if (isContains) {
            int size = scpBeacons.getValue().size();
            // Walks the live list from the end with a ListIterator positioned after the last
            // element.
            ListIterator<ScpBeacon> iterator = scpBeacons.getValue().listIterator(size);

            while (iterator.hasPrevious()) {
                try {
                    ScpBeacon inRangeBeacon = iterator.previous();
                    if (inRangeBeacon.equals(beacon)) {
                        // beaconIn only fires on the change from out to in and only for paired
                        // beacons, so repeated sightings do not fire it again.
                        if (!inRangeBeacon.isInArea && inRangeBeacon.paired) {
                            beaconIn(inRangeBeacon);
                        }
                        inRangeBeacon.isInArea = true;
                        inRangeBeacon.range = beacon.getDistance();
                        inRangeBeacon.lastTimeUpdated = System.currentTimeMillis();
                        // Only paired beacons are written to the database; unpaired ones live only
                        // in the list.
                        if (inRangeBeacon.paired) {
                            mDatabaseHelper.updateBeacon(inRangeBeacon, null);
                        }
                        // isContains is reused: false here means the beacon is already in the
                        // list, so nothing new is added below.
                        isContains = false;
                    }
                } catch (ConcurrentModificationException e){
                    Log.i(TAG, "ConcurrentModificationException detected");
                    return;
                }
            }

            if (isContains) {
                // Major and minor come from id2 and id3, the UUID from id1; the new entry is
                // unpaired and gets the placeholder name, so no beaconIn runs for it.
                int majorId = beacon.getId2().toInt();
                int minorId = beacon.getId3().toInt();
                ScpBeacon inRangeBeacon = new ScpBeacon(mContext.getString(R.string.unpaired_beacon_name), beacon.getId1().toString(), majorId, minorId);
                inRangeBeacon.range = beacon.getDistance();
                // Added to the same list in place, and the list is reposted so observers see the
                // change.
                scpBeacons.getValue().add(inRangeBeacon);
                setScpBeacons(scpBeacons.getValue());
            }
        }
    }

    /**
     * Builds the fallback foreground notification, which opens BeaconForegroundActivity when
     * tapped. On Android O and later a channel is required; creating one whose ID already exists
     * does not add a second channel.
     */
    private Notification.Builder createForegroundNotification(){
        final android.app.Notification.Builder builder = new android.app.Notification.Builder(mContext);
        builder.setSmallIcon(R.drawable.mbeacon_header_icon);
        builder.setContentTitle(mContext.getString(R.string.foreground_notification_title));
        Intent intent = new Intent(mContext, BeaconForegroundActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means repeated builds reuse one PendingIntent
        // and update its extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    NOTIFICATION_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("My Notification Channel Description");
            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId(channel.getId());
        }

        return builder;
    }

    /**
     * Stores the device's last known location and its geocoded address on a beacon. Returns
     * silently without fine or coarse location permission; GPS is tried first, then the network
     * provider, and nothing happens if neither has a fix. The lookup runs in GeocodingTask, and
     * only its callback changes the beacon.
     */
    private void requestAddress(final ScpBeacon beacon){
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        Location lastKnownLocation = null;
        if (locationManager != null){
            lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if (lastKnownLocation == null) {
                lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            if (lastKnownLocation != null) {
                // Captured as final so the callback stores the coordinates of the same fix that
                // was geocoded.
                final Location finalLastKnownLocation = lastKnownLocation;
                new GeocodingTask(mContext, new GeocodingTask.Listener() {
                    @Override
                    public void onAddressReceived(String address) {
                        beacon.lastAddress = address;
                        beacon.timeAddressUpdated = System.currentTimeMillis();
                        beacon.latitude = finalLastKnownLocation.getLatitude();
                        beacon.longitude =finalLastKnownLocation.getLongitude();
                        // The beacon passed in is the one changed and saved, so the address lands
                        // on whatever object the caller held, such as a live-list entry.
                        mDatabaseHelper.updateBeacon(beacon, null);
                    }
                }).execute(lastKnownLocation);
            }
        }
    }

    /**
     * postValue works from any thread, but observers and getValue only see the list once the main
     * looper runs the post; if several posts land before that, only the last is delivered.
     */
    private void setScpBeacons(List<ScpBeacon> beacons) {
        scpBeacons.postValue(beacons);
    }

    private void setInVehicle(boolean inVeshicle) {
        userIsInCar.postValue(inVeshicle);
    }

    /**
     * Reports that a beacon left range. Paired beacons get an address lookup so the place where
     * the beacon was lost is recorded; car beacons also get main-thread callbacks to the Listener,
     * SDHelper and IBFHelper, a stopped battery scan and the in-car flag set false.
     * ACTION_OUT_RANGE is broadcast locally for every beacon.
     */
    private void beaconOut(final ScpBeacon beacon) {
        if (beacon.paired) {
            requestAddress(beacon);
        }

        if (beacon.isMyCar()) {
            // Callbacks are posted to the main looper so receivers run on the UI thread, whichever
            // thread reported the change.
            Handler handler = new Handler(mContext.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.myCarNotDetected();
                    }
                    if (mSDHelper != null) {
                        mSDHelper.notifyMyCarNotDetected();
                    }
                    IBFHelper.INSTANCE.notifyMyCarLost(mContext);
                }
            });
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                mBLEBatteryManager.stopScan();
            setInVehicle(false);
        }
        Intent intent = new Intent("ACTION_OUT_RANGE");
        intent.putExtra("KEY_NAME", beacon.name);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Reports that a beacon entered range: car beacons set the in-car flag and notify on the main
     * thread with the beacon's serial number, paired beacons get an address lookup and possibly a
     * battery check, and ACTION_IN_RANGE is broadcast for every beacon.
     */
    private void beaconIn(final ScpBeacon beacon) {
        if (beacon.isMyCar()) {
            setInVehicle(true);
            Handler handler = new Handler(mContext.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        mListener.myCarDetected();
                    }
                    if (mSDHelper != null) {
                        mSDHelper.notifyMyCarDetected(beacon.subscriptionUnitSerialNumber);
                    }
                    IBFHelper.INSTANCE.notifyMyCarFound(mContext);
                }
            });
        }
        if (beacon.paired) {
            requestAddress(beacon);
            // The battery check only applies to the accepted UUID on API 18 and later, and at most
            // once per calendar day as decided below.
            if (beacon.UUId.equalsIgnoreCase(APS_IBEACON_UUID) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
                Date lastBatteryUpdate = new Date(beacon.lastBatteryUpdate);
                Calendar lastUpdatedCal = Calendar.getInstance();
                Calendar nowCal = Calendar.getInstance();
                lastUpdatedCal.setTime(lastBatteryUpdate);
                Date date = new Date();
                nowCal.setTime(date);
                // Compares year and day of year rather than elapsed time: last update at 23:50 on
                // day 100 and now 00:10 on day 101 differ, so a scan runs after only 20 minutes. A
                // zero timestamp falls in 1970, so a never-checked beacon always scans.
                if (lastUpdatedCal.get(Calendar.YEAR) != nowCal.get(Calendar.YEAR) || lastUpdatedCal.get(Calendar.DAY_OF_YEAR) != nowCal.get(Calendar.DAY_OF_YEAR)){
                    mBLEBatteryManager.setBatteryStatusListener(new BLEBatteryStatusListener() {
                        @Override
                        public void onBatteryStatusReceived(float voltage, int majorId, int minorId) {
                            super.onBatteryStatusReceived(voltage, majorId, minorId);
                            // Readings from other beacons are ignored; the scan keeps running
                            // until the matching one reports.
                            if (beacon.majorId != majorId || beacon.minorId != minorId){
                                return;
                            }
                            Timber.i("Battery status: " + voltage +" IDs:" + majorId +"-" + minorId);
                            beacon.batteryVoltage = voltage;
                            mBLEBatteryManager.stopScan();
                            // Below 2.7 the low-battery broadcast goes out before the reading is
                            // uploaded.
                            if (voltage < 2.7){
                                LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(IBEACON_LOW_BATTERY_BROADCAST));
                            }
                            if (mCCHelper != null){
                                mCCHelper.updateBeaconBatteryStatus(beacon, new ServiceCallback<ServiceResponse<Void>>() {
                                    @Override
                                    public void onResult(ServiceResponse<Void> response) {
                                        // lastBatteryUpdate only advances once the server accepts
                                        // the reading, so after a failed upload the next beaconIn
                                        // on the same day scans again.
                                        if (response.isSuccessful()){
                                            Date date = new Date();
                                            beacon.lastBatteryUpdate = date.getTime();
                                            DbHelper.getHelper(mContext).updateBeacon(beacon);
                                        }
                                    }
                                });
                            }

                        }
                    });
                    mBLEBatteryManager.startScan();
                }
            }
        }
        Intent intent = new Intent("ACTION_IN_RANGE");
        intent.putExtra("KEY_NAME", beacon.name);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Times out beacons not seen within TIMEOUT_PERIOD_BEACON_MS. Paired ones stay in the list
     * marked out of area, with beaconOut only on the change from in to out; unpaired ones are
     * removed. The index runs from the end so a removal does not shift the entries still to be
     * checked.
     */
    private void checkBeaconStatuses() {
        long nowTime = System.currentTimeMillis();
        int size = scpBeacons.getValue().size();
        for (int i = size - 1; i >= 0; i--) {
            ScpBeacon inRangeBeacon = scpBeacons.getValue().get(i);
            if (nowTime - inRangeBeacon.lastTimeUpdated > TIMEOUT_PERIOD_BEACON_MS) {
                if (inRangeBeacon.paired) {
                    if (inRangeBeacon.isInArea){
                        beaconOut(inRangeBeacon);
                    }
                    inRangeBeacon.isInArea = false;
                    // Saved on every cycle while the beacon stays timed out, not only on the
                    // change.
                    mDatabaseHelper.updateBeacon(inRangeBeacon, null);
                } else {
                    scpBeacons.getValue().remove(inRangeBeacon);
                    setScpBeacons(scpBeacons.getValue());
                }
            }
        }
    }

    /**
     * Called by AltBeacon once the scanning service is bound; applies the scan periods, installs
     * the range notifier and starts ranging backgroundRegion.
     */
    @Override
    public void onBeaconServiceConnect() {
        Timber.d("BeaconServiceConnected");
        try {
            altBeaconManager.updateScanPeriods();
        }catch (Exception e){
            Log.i(TAG, e.getLocalizedMessage());
        }

        // Clearing first leaves exactly one notifier even when the service connects again after a
        // rebind.
        altBeaconManager.removeAllRangeNotifiers();
        altBeaconManager.addRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(final Collection<Beacon> beacons, Region region) {
                Timber.d("Beacons detected: " + beacons.size());
                for (Beacon beacon : beacons) {
                    Timber.d("Beacon: " + beacon.getId1() + " : " + beacon.getId2() + " : " + beacon.getId3() + " RSSI: " + beacon.getRssi());
                    checkBeacon(beacon);
                }
                checkBeaconStatuses();
                for (int i = mBeaconsListeners.size() - 1; i >= 0; i--) {
                    try {
                        // Evaluated per listener: with Bluetooth off, each iteration clears the
                        // list again, and with no listeners the list is never cleared here.
                        if (!bluetoothIsEnabled()){
                            clearInRangeBeaconList();
                        }
                        mBeaconsListeners.get(i).onBeaconsUpdated(scpBeacons.getValue());
                    } catch (Exception e) {
                        Log.i(TAG, e.getLocalizedMessage());
                    }
                }
                // Activities come from the database query and are filtered by mCheckingMode before
                // checkUserActivities looks for missing beacons.
                if (userIsInCar.getValue()) {
                    List<UserActivity> activities = new ArrayList<>();
                    switch (mCheckingMode) {
                        case TODAY_ACTIVE:
                            activities = getTodayActivities(mDatabaseHelper.
                                    getCustomUserActivitiesWithLastNotifiedFilter());
                            break;
                        case CURRENTLY_ACTIVE:
                            activities = getActiveActivities(mDatabaseHelper.
                                    getCustomUserActivitiesWithLastNotifiedFilter());
                            break;
                    }
                    checkUserActivities(activities);
                }
            }
        });

        try {
            // A RemoteException is logged and not retried; ranging then waits for the next service
            // connection.
            altBeaconManager.startRangingBeaconsInRegion(backgroundRegion);
        } catch (RemoteException e) {
            Timber.d("Exception of ranging start" + e.getLocalizedMessage());
        }
    }

    /**
     * Forwards to the application context so the binding does not depend on any activity's
     * lifetime.
     */
    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        Timber.i("unbind Service");
        mContext.unbindService(serviceConnection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
        Timber.i("bind Service");
        return mContext.bindService(intent, serviceConnection, i);
    }

    @Override
    public Context getApplicationContext() {
        return mContext;
    }

    /**
     * Callbacks for callers of start(Listener, ...); beaconIn and beaconOut post the car callbacks
     * to the main thread.
     */
    public interface Listener {
        void myCarDetected();

        void myCarNotDetected();

        void onMissingBeaconsChecked(HashMap<UserActivity, List<ScpBeacon>> missingBeacons, CheckingMode mode);
    }

    /**
     * Receives the live list object itself, not a copy.
     */
    public interface BeaconsListener {
        void onBeaconsUpdated(List<ScpBeacon> scpBeacons);
    }

    /**
     * Created during construction, which already has to run on the main thread, so it posts to the
     * main looper.
     */
    private final Handler handler = new Handler();

    /**
     * Every 60 s reports to SDHelper whether a car beacon is in range, along with a serial number.
     * The loop stops at the first car beacon in range; otherwise the serial is that of the last
     * car beacon examined. Example: car beacons [X out, Y in] report true with Y's serial; a list
     * with no car beacons reports false and null.
     */
    private Runnable periodicRunnable = new Runnable() {
        @Override
        public void run() {
            List<ScpBeacon> inRangeBeacons = getBeacons();
            boolean carInArea = false;
            String carSerialNumber = null;
            for (ScpBeacon inRangeBeacon : inRangeBeacons) {
                if (!inRangeBeacon.isMyCar()) {
                    continue;
                }
                carSerialNumber = inRangeBeacon.subscriptionUnitSerialNumber;
                if (inRangeBeacon.isInArea) {
                    carInArea = true;
                    break;
                }
            }
            if (mSDHelper != null) {
                mSDHelper.notifyCurrentMyCarStatus(carInArea, carSerialNumber);
            }
            // Reschedules itself even without an SDHelper, so the chain only ends through
            // stopPeriodicVehicleUpdates.
            handler.postDelayed(this, 60_000);
        }
    };

    private void startPeriodicVehicleUpdates() {
        // Removing pending posts first keeps a single chain when start() runs again after stop().
        handler.removeCallbacks(periodicRunnable);
        handler.post(periodicRunnable);
    }

    private void stopPeriodicVehicleUpdates() {
        handler.removeCallbacks(periodicRunnable);
    }

    /**
     * Maps each activity to those of its associated beacons that are out of area; an activity with
     * none missing gets no key. Every activity passed in has userLastTimeNotified set to now and
     * saved, whether or not anything is missing. Keys rely on UserActivity's equals and hashCode.
     */
    private HashMap<UserActivity, List<ScpBeacon>> checkActivityBeacons(List<UserActivity> activities) {
        HashMap<UserActivity, List<ScpBeacon>> missingBeacons = new HashMap<>();
        for (UserActivity activity : activities) {
            for (ActivityBeacon activityBeacon : activity.activityBeacons) {
                ScpBeacon beacon = activityBeacon.beacon;
                if (!beacon.isInArea) {
                    if (!missingBeacons.containsKey(activity)) {
                        missingBeacons.put(activity, new ArrayList<ScpBeacon>());
                    }
                    missingBeacons.get(activity).add(beacon);
                }
            }
            activity.userLastTimeNotified = new Date().getTime();
            mDatabaseHelper.updateUserActivity(activity);
        }
        return missingBeacons;
    }

    /**
     * An empty list does nothing. Otherwise the Listener and SDHelper always get the map, even
     * when it is empty, while the ACTION_MISSING_BEACONS broadcast only goes out when something is
     * missing.
     */
    private void checkUserActivities(List<UserActivity> activities) {
        if (activities.size() > 0) {
            HashMap<UserActivity, List<ScpBeacon>> missingBeacons = checkActivityBeacons(activities);

            if (mListener != null) {
                mListener.onMissingBeaconsChecked(missingBeacons, mCheckingMode);
            }
            if (mSDHelper != null) {
                mSDHelper.notifyMissingBeacons(missingBeacons, mCheckingMode);
            }
            if (!missingBeacons.isEmpty()) {
                Intent intent = new Intent("ACTION_MISSING_BEACONS");
                intent.putExtra("KEY_MSG", buildMissingBeaconsMsg(missingBeacons));
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        }
    }

    /**
     * Builds one line per missing beacon, joined by newlines with none at the end: an activity
     * with two missing beacons and another with one give three lines. HashMap iteration order is
     * unspecified, so the line order can change between calls.
     */
    private String buildMissingBeaconsMsg(HashMap<UserActivity, List<ScpBeacon>> activityBeaconMap) {
        StringBuilder message = new StringBuilder();
        if (activityBeaconMap != null) {
            Set<HashMap.Entry<UserActivity, List<ScpBeacon>>> entries = activityBeaconMap.entrySet();
            for (HashMap.Entry<UserActivity, List<ScpBeacon>> entry : entries) {
                String activityName = entry.getKey().name;
                for (ScpBeacon beacon : entry.getValue()) {
                    if (message.length() > 0) {
                        message.append('\n');
                    }
                    // The short form is used when there is no address or no positive last-seen
                    // time; otherwise the address and the last-seen time, formatted in the default
                    // time zone, are included.
                    if (TextUtils.isEmpty(beacon.lastAddress) || beacon.lastTimeUpdated <= 0) {
                        message.append(mContext.getString(R.string.assets_missing_short, beacon.name, activityName));
                    } else {
                        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(beacon.lastTimeUpdated));
                        message.append(mContext.getString(R.string.assets_missing, beacon.name, activityName, beacon.lastAddress, date));
                    }
                }
            }
        }
        return message.toString();
    }

    /**
     * One Calendar snapshot is shared across all activities, so every activity is judged against
     * the same instant.
     */
    private List<UserActivity> getActiveActivities(List<UserActivity> allActivities) {
        Calendar calendar = Calendar.getInstance();
        List<UserActivity> activeActivities = new ArrayList<>();
        for (UserActivity activity : allActivities) {
            if (activity.isActive(calendar)) {
                activeActivities.add(activity);
            }
        }
        return activeActivities;
    }

    /**
     * Same single-snapshot filter as getActiveActivities, keeping activities for which
     * isActiveToday holds.
     */
    private List<UserActivity> getTodayActivities(List<UserActivity> allActivities) {
        Calendar calendar = Calendar.getInstance();
        List<UserActivity> activeActivities = new ArrayList<>();
        for (UserActivity activity : allActivities) {
            if (activity.isActiveToday(calendar)) {
                activeActivities.add(activity);
            }
        }
        return activeActivities;
    }

    public List<UserActivity> getAllUserActivities() {
        return mDatabaseHelper.getAllUserActivities();
    }

    public List<UserActivity> getCustomUserActivities() {
        return mDatabaseHelper.getCustomUserActivities();
    }

    public UserActivity getUserActivityForId(int id) {
        return mDatabaseHelper.getUserActivityForId(id);
    }

    public UserActivity getUserActivityForName(String name) {
        return mDatabaseHelper.getUserActivityForName(name);
    }

    public UserActivity getMyCarActivity() {
        return mDatabaseHelper.getMyCarActivity();
    }

    /**
     * Returns every beacon stored in the database; the live list is seeded and refreshed from it.
     */
    public List<ScpBeacon> getPairedBeacons() {
        return mDatabaseHelper.getAllBeacons();
    }

    public List<ScpBeacon> getObjectBeacons() {
        return mDatabaseHelper.getObjectBeacons();
    }

    /**
     * Looks a beacon up by major and minor only; the edit methods use it to pass database copies
     * to CCHelper.
     */
    public ScpBeacon getBeaconFromDb(int majorId, int minorId) {
        return mDatabaseHelper.getBeacon(majorId, minorId);
    }

    /**
     * commit() writes synchronously, so the flag is on disk before the method returns.
     */
    private void changedOffline(boolean valueOffline){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putBoolean(PREF_CHANGED_OFFLINE, valueOffline);
        editor.commit();
    }

    /**
     * Defaults to false when the key has never been written.
     */
    public boolean changedOffline(){
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(PREF_CHANGED_OFFLINE, false);
    }

    /**
     * Creates and saves an activity under a fixed name, with today as both start and end date, the
     * current time formatted with TIME_FORMAT as both ends of its time window, and repeat set for
     * every day code in R.array.week_day_codes. It has no beacons and no callback.
     */
    public void createMyCarActivity() {
        UserActivity myCarActivity = new UserActivity("kMyCarActivityID");
        final Date date = new Date();
        myCarActivity.startDate = UserActivity.DATE_FORMAT.format(date);
        myCarActivity.endDate = UserActivity.DATE_FORMAT.format(date);
        TimeBoundaries timeBoundaries = new TimeBoundaries();
        timeBoundaries.from = UserActivity.TIME_FORMAT.format(date);
        timeBoundaries.till = UserActivity.TIME_FORMAT.format(date);
        myCarActivity.timeBoundaries = timeBoundaries;
        for (int day : mContext.getResources().getIntArray(R.array.week_day_codes)) {
            myCarActivity.repeat.put(day, true);
        }
        addUserActivity(myCarActivity, null, null);
    }

    /**
     * Saves locally first and refreshes the live list, then sends the saved activity to the server
     * when online, or sets the offline flag. Without a CCHelper neither happens. The saved object
     * is returned in every case; callback may be null.
     */
    public UserActivity addUserActivity(UserActivity activity, List<ScpBeacon>
            beacons, final ServiceCallback<ServiceResponse<Void>> callback) {
        final UserActivity finalActivity = mDatabaseHelper.saveUserActivity(activity, beacons);
        refreshBeacons();
        if (mCCHelper != null) {
            if (NetworkUtil.isOnline(mContext)) {
                mCCHelper.addUserActivity(finalActivity, new ServiceCallback<ServiceResponse<Void>>() {
                    @Override
                    public void onResult(ServiceResponse<Void> response) {
                        if (callback != null){
                            callback.onResult(response);
                        }
                    }
                });
            } else {
                changedOffline(true);
            }
        }
        return finalActivity;
    }

    /**
     * Writes the change locally, then sends the server the beacons that were dropped from the
     * activity. The activity is reloaded by id after the update, so it reflects the new state.
     * Example: before {A, B, C}, after {A, C, D}: only B is missing, so removedBeacons holds B's
     * database copy. When online, callback must be non-null.
     */
    public void updateUserActivity(UserActivity activity, List<ScpBeacon>
            addedBeacons, final String activityNameBeforeChange, List<ScpBeacon> beaconsBeforeChange, final ServiceCallback<ServiceResponse<Void>> callback) {
        mDatabaseHelper.updateUserActivity(activity, addedBeacons);
        refreshBeacons();
        UserActivity activityBeforeChange = getUserActivityForId(activity.id);
        // If the id is not found, nothing is sent and the offline flag stays as it was.
        if (activityBeforeChange != null && mCCHelper != null) {
            if (NetworkUtil.isOnline(mContext)) {
                final List<ScpBeacon> removedBeacons = new ArrayList<>();
                for (ScpBeacon beaconBeforeChange : beaconsBeforeChange) {
                    boolean isPresent = false;
                    for (ActivityBeacon ab : activityBeforeChange.activityBeacons) {
                        if (beaconBeforeChange.equals(ab.beacon)) {
                            isPresent = true;
                            break;
                        }
                    }
                    if (!isPresent) {
                        removedBeacons.add(getBeaconFromDb(beaconBeforeChange.majorId, beaconBeforeChange.minorId));
                    }
                }
                mCCHelper.updateUserActivity(activityBeforeChange, activityNameBeforeChange,
                    removedBeacons, new ServiceCallback<ServiceResponse<Void>>() {
                        @Override
                        public void onResult(ServiceResponse<Void> response) {
                            callback.onResult(response);
                        }
                    });
            }else{
                changedOffline(true);
            }
        }
    }

    /**
     * Associated beacons are collected before deletion because the activity's own list identifies
     * them; after deletion each is fetched again by major and minor for the server call. When
     * online, callback must be non-null.
     */
    public void removeUserActivity(UserActivity activity, final ServiceCallback<ServiceResponse<Void>> callback) {
        List<ScpBeacon> beacons = new ArrayList<>();
        for (ActivityBeacon ab : activity.activityBeacons) {
            beacons.add(ab.beacon);
        }
        mDatabaseHelper.deleteUserActivity(activity);
        refreshBeacons();

        if (mCCHelper != null) {
            if (NetworkUtil.isOnline(mContext)) {
                List<ScpBeacon> scpBeacons = new ArrayList<>();
                for (ScpBeacon scpBeacon : beacons) {
                    scpBeacons.add(getBeaconFromDb(scpBeacon.majorId, scpBeacon.minorId));
                }
                mCCHelper.removeUserActivity(activity, scpBeacons, new ServiceCallback<ServiceResponse<Void>>() {
                    @Override
                    public void onResult(ServiceResponse<Void> response) {
                        callback.onResult(response);
                    }
                });
            }else{
                changedOffline(true);
            }
        }
    }

    public interface BeaconActionsListener {
        void beaconPaired(ScpBeacon pairedBeacon, ServiceResponse result);
    }

    /**
     * Saves the beacon with its activities. Only if it is paired after saving does it count as in
     * range, go to the server and come back as the return value; otherwise null is returned. After
     * a successful upload of a car beacon with a non-zero subscription id, the recording beacon is
     * set. actionsListener must be non-null and is only called when the request was sent.
     */
    public ScpBeacon pairBeacon(final ScpBeacon beacon, List<UserActivity> activities,
                                 final int smartDriveSubscriptionId,
                                 final BeaconActionsListener actionsListener) {
        mDatabaseHelper.saveBeacon(beacon, activities);
        if (beacon.paired) {
            beaconIn(beacon);
            if (mCCHelper != null) {
                if (NetworkUtil.isOnline(mContext)) {
                    final ScpBeacon finalBeacon = beacon;
                    mCCHelper.saveBeacon(beacon, new ServiceCallback<ServiceResponse<Void>>() {
                        @Override
                        public void onResult(ServiceResponse<Void> response) {
                            if (response.isSuccessful() && finalBeacon.isMyCar()) {
                                if (smartDriveSubscriptionId != 0) {
                                    setRecordingBeacon(smartDriveSubscriptionId, finalBeacon);
                                }
                            }
                            actionsListener.beaconPaired(finalBeacon, response);
                        }
                    });
                }else{
                    changedOffline(true);
                }
            }
            return beacon;
        }
        return null;
    }

    private void setRecordingBeacon(int smartDriveSubscriptionId, ScpBeacon beacon) {
        if (mCCHelper != null) {
            // The null callback means the result of this call is not observed.
            mCCHelper.setRecordingBeacon(smartDriveSubscriptionId, beacon, null);
        }
    }

    /**
     * Updates locally, then passes the caller's callback straight to CCHelper.saveBeacon when
     * online; offline, the callback is never called.
     */
    public void updateBeacon(ScpBeacon beacon, List<UserActivity> activities, final ServiceCallback<ServiceResponse<Void>> callback) {
        mDatabaseHelper.updateBeacon(beacon, activities);
        if (mCCHelper != null) {
            if (NetworkUtil.isOnline(mContext)) {
                mCCHelper.saveBeacon(beacon, callback);
            }else{
                changedOffline(true);
            }
        }
    }

    /**
     * Demotes the beacon and deletes it from the database. If it is out of range, it is also
     * removed from the live list; if in range, beaconOut runs first and it stays listed as
     * unpaired, so checkBeaconStatuses drops it once it times out. Online, the recording beacon is
     * removed before the beacon, whatever the first call returns.
     */
    public void unpairBeacon(final ScpBeacon beacon, final int smartDriveSubscriptionId, final ServiceCallback<ServiceResponse<Void>> callback) {
        beacon.name = mContext.getString(R.string.unpaired_beacon_name);
        beacon.paired = false;
        if (!beacon.isInArea) {
            if (beacon.activityBeacons != null && !beacon.activityBeacons.isEmpty()) {
                beacon.activityBeacons.clear();
            }
            mDatabaseHelper.deleteBeacon(beacon);
            if (scpBeacons.getValue() != null) {
                scpBeacons.getValue().remove(beacon);
                setScpBeacons(scpBeacons.getValue());
            }
        } else {
            // paired is already false at this point, so beaconOut skips the address lookup.
            beaconOut(beacon);
            if (beacon.activityBeacons != null && !beacon.activityBeacons.isEmpty()) {
                beacon.activityBeacons.clear();
            }
            mDatabaseHelper.deleteBeacon(beacon);
        }
        if (mCCHelper != null) {
            if (NetworkUtil.isOnline(mContext)) {
                mCCHelper.removeRecordingBeacon(smartDriveSubscriptionId, beacon, new ServiceCallback<ServiceResponse<Void>>() {
                    @Override
                    public void onResult(ServiceResponse<Void> response) {
                        mCCHelper.removeBeacon(beacon, callback);
                    }
                });
            } else {
                changedOffline(true);
            }
        }
    }

    /**
     * Downloads activities, then beacons, and hands both to DataUpdateTask to replace local data.
     * A failed activity fetch goes straight to the callback; the beacon response goes to the task
     * either way, and the task writes only on success before returning it to the callback. Without
     * a CCHelper the callback is never called.
     */
    public void loadItemsFromPortal(final ServiceCallback<ServiceResponse<?>> callback) {
        if (mCCHelper != null) {
            mCCHelper.getUserActivities(new ServiceCallback<ServiceResponse<List<UserActivity>>>() {
                @Override
                public void onResult(final ServiceResponse<List<UserActivity>> response2) {
                    if (response2.isSuccessful()){
                        final ArrayList<UserActivity> userActivities = new ArrayList<>(response2.getResult());
                        mCCHelper.getBeacons( new ServiceCallback<ServiceResponse<List<ScpBeacon>>>() {
                            @Override
                            public void onResult(final ServiceResponse<List<ScpBeacon>> response) {
                                new DataUpdateTask(callback, userActivities).execute(response);
                            }
                        });
                    }else if (callback != null) {
                        callback.onResult(response2);
                    }
                }
            });
        }
    }

    /**
     * Pushes local state to the server after downloading remote activities and beacons. Example:
     * local activities {A1, A2}, remote {A2, A3}: A2 is updated, A1 added and A3 removed. Every
     * local beacon is saved; remote beacons missing locally have their recording beacon removed
     * and are then removed themselves. Presence checks use the models' equals.
     */
    public void uploadChangesToPortal(final int smartDriveSubscriptionId,
                                      final ServiceCallback<ServiceResponse<?>> callback) {
        if (mCCHelper != null) {
            final ArrayList<UserActivity> remoteActivities = new ArrayList<>();
            final ArrayList<ScpBeacon> remoteBeacons = new ArrayList<>();
            mCCHelper.getUserActivities(new ServiceCallback<ServiceResponse<List<UserActivity>>>() {
                @Override
                public void onResult(ServiceResponse<List<UserActivity>> response) {
                    if (response.isSuccessful()) {
                        remoteActivities.addAll(response.getResult());
                        mCCHelper.getBeacons(new ServiceCallback<ServiceResponse<List<ScpBeacon>>>() {
                            @Override
                            public void onResult(ServiceResponse<List<ScpBeacon>> response) {
                                if (response.isSuccessful()) {
                                    remoteBeacons.addAll(response.getResult());
                                    // remoteActivities and remoteBeacons are filled
                                    List<UserActivity> localActivities = getAllUserActivities();
                                    final List<ScpBeacon> localBeacons = getPairedBeacons();
                                    // Every request registers with this listener through listen()
                                    // before it is sent and reports back through it; onSuccess
                                    // clears the offline flag, and both outcomes reach the
                                    // caller's callback, which may be null.
                                    final MultipleResponseListener listener = new MultipleResponseListener() {
                                        @Override
                                        public void onSuccess(ServiceResponse response) {
                                            changedOffline(false);
                                            if (callback != null) {
                                                callback.onResult(response);
                                            }
                                        }

                                        @Override
                                        public void onError(ServiceResponse response) {
                                            if (callback != null) {
                                                callback.onResult(response);
                                            }
                                        }
                                    };
                                    for (UserActivity localActivity : localActivities) {
                                        if (remoteActivities.contains(localActivity)) {
                                            mCCHelper.updateUserActivity(localActivity, localActivity.name, new ArrayList<ScpBeacon>(), listener.listen());
                                        } else {
                                            mCCHelper.addUserActivity(localActivity, listener.listen());
                                        }
                                    }
                                    for (final UserActivity remoteActivity : remoteActivities) {
                                        if (!localActivities.contains(remoteActivity)) {
                                            mCCHelper.removeUserActivity(remoteActivity, new ArrayList<ScpBeacon>(), listener.listen());
                                        }
                                    }
                                    for (final ScpBeacon localBeacon : localBeacons) {
                                        // For beacons, listen() is called on its own and the
                                        // result is fed back through onResult, so the follow-up
                                        // setRecordingBeacon call does not report to the listener.
                                        listener.listen();
                                        mCCHelper.saveBeacon(localBeacon, new ServiceCallback<ServiceResponse<Void>>() {
                                            @Override
                                            public void onResult(ServiceResponse<Void> response) {
                                                listener.onResult(response);
                                                if (response.isSuccessful() && localBeacon.isMyCar() && smartDriveSubscriptionId != 0) {
                                                    setRecordingBeacon(smartDriveSubscriptionId, localBeacon);
                                                }
                                            }
                                        });
                                    }
                                    for (final ScpBeacon remoteBeacon : remoteBeacons) {
                                        if (!localBeacons.contains(remoteBeacon)) {
                                            listener.listen();
                                            // Recording-beacon removal runs first, and the beacon
                                            // is removed whatever that call returned; only the
                                            // second response reaches the listener.
                                            mCCHelper.removeRecordingBeacon(smartDriveSubscriptionId, remoteBeacon, new ServiceCallback<ServiceResponse<Void>>() {
                                                @Override
                                                public void onResult(ServiceResponse<Void> response) {
                                                    mCCHelper.removeBeacon(remoteBeacon, new ServiceCallback<ServiceResponse<Void>>() {
                                                        @Override
                                                        public void onResult(ServiceResponse<Void> response) {
                                                            listener.onResult(response);
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    }
                                } else {
                                    if (callback != null) {
                                        callback.onResult(response);
                                    }
                                }
                            }
                        });
                    } else {
                        if (callback != null) {
                            callback.onResult(response);
                        }
                    }
                }
            });
        }
    }

    /**
     * A device without a Bluetooth adapter counts as disabled.
     */
    private boolean bluetoothIsEnabled() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        return btAdapter != null ? btAdapter.isEnabled() : false;
    }

    /**
     * Marks every in-range beacon out, calling beaconOut for each, and keeps only paired beacons
     * in a new list. The cleared flags are not written to the database here.
     */
    private void clearInRangeBeaconList() {
        List<ScpBeacon> resultList = new ArrayList<>();
        if (scpBeacons.getValue() == null){
            return;
        }
        for (ScpBeacon beacon : scpBeacons.getValue()){
            if (beacon.isInArea) {
                beaconOut(beacon);
                beacon.isInArea = false;
            }
            if (beacon.paired) {
                resultList.add(beacon);
            }
        }
        setScpBeacons(resultList);
    }

    /**
     * Applies downloaded data off the main thread.
     * updateRemoteUserActivitiesWithUserLastTimeNotified runs while the local activity rows still
     * exist, before clearUserActivities deletes them; the remote activities are then saved without
     * beacons, and stored beacons are updated before missing remote ones are added.
     */
    private class DataUpdateTask extends AsyncTask<ServiceResponse<List<ScpBeacon>>, Void, ServiceResponse<List<ScpBeacon>>> {

        private ServiceCallback<ServiceResponse<?>> mCallback;
        private ArrayList<UserActivity> mRemoteActivities;
        private ArrayList<ScpBeacon> mRemoteBeacons = new ArrayList<>();

        private DataUpdateTask(ServiceCallback<ServiceResponse<?>> callback, ArrayList<UserActivity> remoteActivities) {
            mCallback = callback;
            mRemoteActivities = remoteActivities;
        }

        @Override
        protected ServiceResponse<List<ScpBeacon>> doInBackground(ServiceResponse<List<ScpBeacon>>... params) {
            ServiceResponse<List<ScpBeacon>> response = params[0];
            if (response.isSuccessful()) {
                mRemoteBeacons.addAll(response.getResult());
                mDatabaseHelper.updateRemoteUserActivitiesWithUserLastTimeNotified(mRemoteActivities);
                mDatabaseHelper.clearUserActivities();
                for (UserActivity userActivity : mRemoteActivities) {
                    mDatabaseHelper.saveUserActivity(userActivity, null);
                }
                mDatabaseHelper.updateExistingBeacons(mRemoteBeacons);
                mDatabaseHelper.addMissingRemoteBeacons(mRemoteBeacons, false);
            }
            // The response is returned unchanged, failed or not, for onPostExecute to pass on.
            return params[0];
        }

        @Override
        protected void onPostExecute(ServiceResponse<List<ScpBeacon>> response) {
            super.onPostExecute(response);
            // This runs on the main thread, where ranging callbacks also change the live list.
            refreshBeacons();
            // The callback runs after the refresh, so it sees the reloaded list.
            if (mCallback != null) {
                mCallback.onResult(response);
            }
        }
    }

    /**
     * Follows the adapter state: turning off stops scanning, marks all beacons out, drops unpaired
     * ones and notifies listeners; turning on switches to CURRENTLY_ACTIVE and restarts.
     * Transitional states only log, and other values fall through the switch unhandled.
     */
    private class BluetoothBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Timber.d("Bluetooth off");
                        // stop() clears mListener, and the restart on STATE_ON does not set it
                        // again.
                        stop();
                        clearInRangeBeaconList();
                        for (int i = mBeaconsListeners.size() - 1; i >= 0; i--) {
                            try {
                                mBeaconsListeners.get(i).onBeaconsUpdated(scpBeacons.getValue());
                            } catch (Exception e) {
                                Log.i(TAG, e.getLocalizedMessage());
                            }
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Timber.d("Turning Bluetooth off...");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Timber.d("Bluetooth on");
                        setCheckingMode(CheckingMode.CURRENTLY_ACTIVE);
                        start();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Timber.d("Turning Bluetooth on...");
                        break;
                }
            }
        }
    }
}
