/*
 * Tracks whether saved beacons are near by combining classic Bluetooth discovery, ACL connect and
 * disconnect broadcasts, adapter on/off broadcasts and a periodic poll of A2DP-connected devices.
 * A single instance comes from getInstance. Its constructor registers both receivers, syncs the
 * beacon list from the remote service into the database, schedules the poll and starts discovery.
 * Presence changes are written to the beacon rows through DbHelper. They are also forwarded to
 * SDHelper and IBFHelper once start has supplied an SDHelper. Pairing and unpairing call the
 * remote service first and change the local list and database only when that call succeeds;
 * onClose undoes the registrations.
 */
package com.veldevan.ibeacons;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.veldevan.ibeacons.api.ServiceCallback;
import com.veldevan.ibeacons.api.ServiceResponse;
import com.veldevan.ibeacons.db.DbHelper;
import com.veldevan.ibeacons.interaction.CCHelper;
import com.veldevan.ibeacons.interaction.SDHelper;
import com.veldevan.ibeacons.model.ScpBeacon;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import timber.log.Timber;

public class BluetoothDeviceManager {

    private static final String TAG = BluetoothDeviceManager.class.getSimpleName();
    /**
     * Used only as the delay in milliseconds (60 s) between periodic connected-device checks after
     * the first one; discovery rounds are restarted by broadcasts, not by this timer.
     */
    private static final long SCAN_PERIOD = 60000;
    /**
     * Cleared by onClose, so the next getInstance call builds and registers a fresh manager.
     */
    private static BluetoothDeviceManager mInstance = null;
    /**
     * Saved beacons' devices seen during the current discovery round: recreated on
     * ACTION_DISCOVERY_STARTED and compared against on ACTION_DISCOVERY_FINISHED.
     */
    private ArrayList<BluetoothDevice> lastRangingResult;
    private BLEDeviceManagerListener mListener;
    private Context mContext;
    /**
     * In-memory copy of the saved beacons, null until updateBeaconList returns or
     * getLocallyPairedDevices loads it; receivers mutate its entries and write each one back
     * through mDatabaseHelper.
     */
    private ArrayList<ScpBeacon> mLocallyPairedDevices;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothBroadcastReceiver mReceiver;
    private BluetoothStateBroadcastReceiver mBluetoothBroadcastReceiver;

    private DbHelper mDatabaseHelper;
    private CCHelper mCCHelper;
    private Handler mHandler;
    private SDHelper mSDHelper;
    /**
     * Decides whether discovery is restarted when a round finishes or Bluetooth turns back on;
     * start sets it, stop clears it.
     */
    private boolean shouldDiscover = true;

    /**
     * Receivers are registered before startDiscovery, so the DISCOVERY_STARTED broadcast that
     * creates lastRangingResult reaches this object.
     */
    BluetoothDeviceManager(Context context) {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        mContext = context;
        mDatabaseHelper = DbHelper.getHelper(mContext);
        // The no-argument Handler binds to the constructing thread's Looper, so the periodic
        // checks run on that thread.
        mHandler = new Handler();

        mCCHelper = new CCHelper(mContext);
        mCCHelper.bindCCFramework();

        mReceiver = new BluetoothBroadcastReceiver();

        IntentFilter intentFilterBluetoothDeviceManager = new IntentFilter();
        intentFilterBluetoothDeviceManager.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        intentFilterBluetoothDeviceManager.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        intentFilterBluetoothDeviceManager.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilterBluetoothDeviceManager.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilterBluetoothDeviceManager.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilterBluetoothDeviceManager.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilterBluetoothDeviceManager.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        mContext.registerReceiver(mReceiver, intentFilterBluetoothDeviceManager);

        IntentFilter intentFilterBluetoothState = new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED);
        mBluetoothBroadcastReceiver = new BluetoothStateBroadcastReceiver();
        mContext.registerReceiver(mBluetoothBroadcastReceiver, intentFilterBluetoothState);

        // Asynchronous; until the callback fills mLocallyPairedDevices, the receivers and checks
        // skip their beacon loops.
        updateBeaconList();
        // First check after 5 s, then every SCAN_PERIOD.
        periodicConnectedDevicesCheck(true);

        // Cancelling a running round first means the new round begins with its own STARTED
        // broadcast and a fresh result list.
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        mBluetoothAdapter.startDiscovery();

    }

    /**
     * Keeps the application context, so the long-lived singleton holds no Activity; synchronized
     * so concurrent first calls create only one instance.
     */
    public static synchronized BluetoothDeviceManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BluetoothDeviceManager(context.getApplicationContext());
        }
        return mInstance;
    }

    public void setListener(BLEDeviceManagerListener listener) {
        mListener = listener;
    }

    /**
     * The given SDHelper receives every later presence notification; discovery is started only if
     * idle, since a running round already restarts itself when it finishes.
     */
    public void start(SDHelper sdHelper) {
        shouldDiscover = true;
        mSDHelper = sdHelper;
        if (!mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.startDiscovery();
        }
    }

    /**
     * With the flag cleared, the DISCOVERY_FINISHED that follows cancellation does not restart
     * discovery; the periodic connected-device check keeps running.
     */
    public void stop() {
        shouldDiscover = false;
        mBluetoothAdapter.cancelDiscovery();
    }

    /**
     * Releases what the constructor registered: both receivers, pending Handler callbacks (which
     * ends the periodic check chain) and the singleton reference; this object should not be used
     * afterwards.
     */
    public void onClose() {

        mCCHelper.unbindCCFramework();

        if (mCCHelper != null) {
            mCCHelper.unbindCCFramework();
        }

        mContext.unregisterReceiver(mBluetoothBroadcastReceiver);
        mContext.unregisterReceiver(mReceiver);
        mHandler.removeCallbacksAndMessages(null);
        mInstance = null;

    }

    // The first run only schedules; later runs check the connected devices before rescheduling.
    private void periodicConnectedDevicesCheck(boolean checkImmediately) {
        // Example: the constructor's call with true posts the first run 5 s later; each run
        // checks, then posts the next one 60 s on, until onClose removes the callbacks.
        long delay = SCAN_PERIOD;
        if (checkImmediately) {
            delay = 5 * 1000;
        } else {
            checkConnectedDevices(true);
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                periodicConnectedDevicesCheck(false);
            }
        }, delay);
    }

    /**
     * Asks for the A2DP profile proxy asynchronously and matches its connected devices to saved
     * beacons by MAC address, ignoring case. A matched beacon is marked in area; an unmatched one
     * that was in area is marked out. periodicCheck selects status reports, true, or detected/lost
     * events plus IBFHelper notifications, false.
     */
    private void checkConnectedDevices(final boolean periodicCheck) {

        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        // getSystemService can return null on a device without Bluetooth; then no check is made.
        if (bluetoothManager != null) {
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

            bluetoothAdapter.getProfileProxy(mContext, new BluetoothProfile.ServiceListener() {

                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    List<BluetoothDevice> devices = proxy.getConnectedDevices();
                    // The proxy is closed right after the list is copied, so none stays open
                    // between checks.
                    mBluetoothAdapter.closeProfileProxy(profile, proxy);

                    Log.i(TAG, "__devices__");

                    if (mLocallyPairedDevices != null) {
                        for (ScpBeacon localBeacon : mLocallyPairedDevices) {
                            // Captured before matching so that a beacon absent on consecutive
                            // checks is reported lost once, not every 60 s.
                            boolean wasInArea = localBeacon.isInArea;
                            boolean isConnected = false;
                            for (BluetoothDevice device : devices) {
                                if (device.getAddress().equalsIgnoreCase(localBeacon.macAddress)) {
                                    Timber.i(localBeacon.name + " was already connected");
                                    isConnected = true;
                                    localBeacon.isInArea = true;
                                    mDatabaseHelper.updateBeacon(localBeacon);

                                    if (mSDHelper != null) {

                                        // Periodic runs report the current status; the
                                        // pairing-time run fires the same detected and found
                                        // events as a new connection.
                                        if (periodicCheck) {
                                            mSDHelper.notifyCurrentMyCarStatus(true, localBeacon.subscriptionUnitSerialNumber);
                                        } else {
                                            mSDHelper.notifyMyCarDetected(localBeacon.subscriptionUnitSerialNumber);
                                            IBFHelper.INSTANCE.notifyMyCarFound(mContext);
                                        }
                                    }
                                }
                            }

                            // Beacons neither connected now nor previously in area are left
                            // untouched.
                            if (!isConnected) {
                                if (wasInArea) {
                                    localBeacon.isInArea = false;
                                    mDatabaseHelper.updateBeacon(localBeacon);
                                    Timber.i(localBeacon.name + " is no longer connected");
                                    if (mSDHelper != null) {

                                        if (periodicCheck) {
                                            mSDHelper.notifyCurrentMyCarStatus(false, localBeacon.subscriptionUnitSerialNumber);
                                        } else {
                                            mSDHelper.notifyMyCarNotDetected();
                                            IBFHelper.INSTANCE.notifyMyCarLost(mContext);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(int profile) {

                }
            }, BluetoothProfile.A2DP);
        }


    }


    /**
     * Fetches the remote beacon list, updates matching database rows, adds missing ones and then
     * reloads the whole list from the database. That reload replaces mLocallyPairedDevices, so
     * objects held from the old list are no longer the ones the receivers update. On an
     * unsuccessful response nothing changes and the listener is not called.
     */
    public void updateBeaconList() {

        mCCHelper.getBeacons(new ServiceCallback<ServiceResponse<List<ScpBeacon>>>() {
            @Override
            public void onResult(ServiceResponse<List<ScpBeacon>> result) {
                if (result.isSuccessful()) {
                    // The casts require both the service result and getAllBeacons to be ArrayList
                    // instances; any other List type throws ClassCastException here.
                    ArrayList<ScpBeacon> beacons = (ArrayList<ScpBeacon>) result.getResult();
                    mDatabaseHelper.updateExistingBeacons(beacons);
                    mDatabaseHelper.addMissingRemoteBeacons(beacons, true);
                    mLocallyPairedDevices = (ArrayList<ScpBeacon>) mDatabaseHelper.getAllBeacons();
                    if (mListener != null) {
                        mListener.remoteListUpdated();
                    }
                }
            }
        });

    }

    /**
     * Returns bonded devices whose addresses match no saved beacon (case-insensitive), i.e.
     * devices still available to pair; expects mLocallyPairedDevices to be non-null.
     */
    public List<BluetoothDevice> getGloballyPairedDevices() {

        ArrayList<BluetoothDevice> out = new ArrayList<>();

        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        for (BluetoothDevice device : pairedDevices) {
            boolean isNewRemoteDevice = true;
            for (ScpBeacon localDevice : mLocallyPairedDevices) {
                if (device.getAddress().equalsIgnoreCase(localDevice.macAddress)) {
                    isNewRemoteDevice = false;
                }
            }
            if (isNewRemoteDevice) {
                out.add(device);
            }
        }

        return out;
    }

    /**
     * Loads from the database only on first use and returns the live list itself, so callers see,
     * and can change, the manager's state.
     */
    public List<ScpBeacon> getLocallyPairedDevices() {
        if (mLocallyPairedDevices == null) {
            mLocallyPairedDevices = (ArrayList<ScpBeacon>) mDatabaseHelper.getAllBeacons();
        }
        return mLocallyPairedDevices;
    }

    /**
     * The beacon's UUId is its MAC address with each colon replaced by a hyphen; minor and major
     * ids are fixed at 0.
     */
    public void pairDevice(BluetoothDevice device, final int subscriptionId) {
        final ScpBeacon beacon = new ScpBeacon();
        beacon.name = device.getName();
        beacon.macAddress = device.getAddress();
        beacon.UUId = device.getAddress().replace(":", "-");
        beacon.minorId = 0;
        beacon.majorId = 0;
        beacon.paired = true;
        // The remote save must succeed before anything is stored locally; a subscriptionId of 0
        // skips linking the beacon as a recording beacon.
        mCCHelper.saveBeacon(beacon, new ServiceCallback<ServiceResponse<Void>>() {
            @Override
            public void onResult(ServiceResponse<Void> result) {
                if (result.isSuccessful()) {
                    mDatabaseHelper.saveBeacon(beacon, null);
                    mLocallyPairedDevices.add(beacon);
                    Timber.i("successfully paired");
                    if (subscriptionId != 0) {
                        mCCHelper.setRecordingBeacon(subscriptionId, beacon, null);
                    }
                    if (mListener != null) {
                        mListener.pairingFinished(true);
                    }

                    // Runs a non-periodic check so a device already connected over A2DP fires
                    // detected and found events now rather than at the next 60 s poll.
                    checkConnectedDevices(false);

                    // The resync replaces the list just appended to with database copies that
                    // carry remotely set fields.
                    updateBeaconList();
                } else {
                    Timber.e("pairing failed");
                    if (mListener != null) {
                        mListener.pairingFinished(false);
                    }
                }
            }
        });
    }

    /**
     * Chains two remote calls: removeBeacon runs after removeRecordingBeacon whatever its result,
     * and only removeBeacon's result decides success. List.remove matches by equals, so pass the
     * list's own entry or an equal one.
     */
    public void unpairDevice(final ScpBeacon device) {

        mCCHelper.removeRecordingBeacon(device.subscriptionId, device, new ServiceCallback<ServiceResponse<Void>>() {
            @Override
            public void onResult(ServiceResponse<Void> result) {
                mCCHelper.removeBeacon(device, new ServiceCallback<ServiceResponse<Void>>() {
                    @Override
                    public void onResult(ServiceResponse<Void> result3) {

                        if (result3.isSuccessful()) {

                            Timber.i("successfully removed");
                            mLocallyPairedDevices.remove(device);

                            // A beacon removed while in area would otherwise never produce a lost
                            // event.
                            if (device.isInArea) {
                                if (mSDHelper != null) {
                                    mSDHelper.notifyMyCarNotDetected();
                                    IBFHelper.INSTANCE.notifyMyCarLost(mContext);
                                }
                            }

                            mDatabaseHelper.deleteBeacon(device);
                            if (mListener != null) {
                                mListener.unpairingFinished(true);
                            }
                        } else {
                            Timber.e("removing failed");
                            if (mListener != null) {
                                mListener.unpairingFinished(false);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * batteryVoltage is used as a marker here: 1 means the beacon entered the area through
     * discovery, 0 means through an ACL connection or not present; only marker-1 beacons can be
     * aged out when a round ends.
     */
    private class BluetoothBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceDescriptionBL = device.getName() + " - " + device.getAddress();

                if (mLocallyPairedDevices != null) {
                    for (ScpBeacon beacon : mLocallyPairedDevices) {
                        if (device.getAddress().equalsIgnoreCase(beacon.macAddress)) {
                            Timber.d("Paired device discovered:" + deviceDescriptionBL);
                            // Only a beacon newly entering the area gets marker 1, so one already
                            // present through an ACL connection keeps 0 and is not dropped at
                            // round end.
                            if (!beacon.isInArea) {
                                beacon.isInArea = true;
                                beacon.batteryVoltage = 1;
                            }
                            beacon.lastTimeUpdated = System.currentTimeMillis();
                            mDatabaseHelper.updateBeacon(beacon);
                            // Records the sighting for this round; the finish handler treats saved
                            // beacons missing from this list as gone.
                            lastRangingResult.add(device);

                            if (mSDHelper != null) {
                                mSDHelper.notifyMyCarDetected(beacon.subscriptionUnitSerialNumber);
                                IBFHelper.INSTANCE.notifyMyCarFound(mContext);
                            }
                            // Returning stops at the first matching beacon.
                            return;
                        }
                    }
                }

            } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                String deviceDescriptionBL = device.getName() + " - " + device.getAddress();
                Timber.d("connection state changed: " + deviceDescriptionBL);
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceDescriptionBL = device.getName() + " - " + device.getAddress();
                Timber.d("bound state changed: " + deviceDescriptionBL);
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                String deviceDescriptionBL = device.getName() + " - " + device.getAddress();

                if (mLocallyPairedDevices != null) {
                    for (ScpBeacon beacon : mLocallyPairedDevices) {
                        if (device.getAddress().equalsIgnoreCase(beacon.macAddress)) {
                            Timber.d("Connected to Paired device:" + deviceDescriptionBL + " serial: " + beacon.subscriptionUnitSerialNumber);
                            // An ACL connection sets marker 0, so discovery rounds that miss this
                            // device do not mark it lost; only ACL_DISCONNECTED or Bluetooth
                            // turning off does.
                            beacon.isInArea = true;
                            beacon.lastTimeUpdated = System.currentTimeMillis();
                            beacon.batteryVoltage = 0;
                            mDatabaseHelper.updateBeacon(beacon);

                            if (mSDHelper != null) {
                                mSDHelper.notifyMyCarDetected(beacon.subscriptionUnitSerialNumber);
                                IBFHelper.INSTANCE.notifyMyCarFound(mContext);
                            }
                            return;
                        }
                    }
                }

                // Reached only when no saved beacon matched the connected device.
                Timber.d("acl connected state connected: " + deviceDescriptionBL);
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String deviceDescriptionBL = device.getName() + " - " + device.getAddress();

                if (mLocallyPairedDevices != null) {
                    for (ScpBeacon beacon : mLocallyPairedDevices) {
                        if (device.getAddress().equalsIgnoreCase(beacon.macAddress)) {
                            Log.i(TAG, "Disconected from Paired device:" + deviceDescriptionBL);
                            // Resets the marker too, so a later discovery sighting sets it to 1
                            // again.
                            beacon.isInArea = false;
                            beacon.lastTimeUpdated = System.currentTimeMillis();
                            beacon.batteryVoltage = 0;
                            mDatabaseHelper.updateBeacon(beacon);

                            if (mSDHelper != null) {
                                mSDHelper.notifyMyCarNotDetected();
                                IBFHelper.INSTANCE.notifyMyCarLost(mContext);
                            }

                            return;
                        }
                    }
                }

                Timber.d("acl connected state disconnected: " + deviceDescriptionBL);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

                // Example: a beacon found in one round gets isInArea true and marker 1; if the
                // next round ends without it in lastRangingResult, it is marked out of area with
                // marker 0 and a lost event is sent.
                if (mLocallyPairedDevices != null) {
                    for (ScpBeacon beacon : mLocallyPairedDevices) {
                        if (beacon.isInArea && beacon.batteryVoltage == 1) {
                            boolean hasDisapeared = true;

                            for (BluetoothDevice device : lastRangingResult) {

                                if (beacon.macAddress.equalsIgnoreCase(device.getAddress())) {
                                    hasDisapeared = false;
                                }
                            }

                            if (hasDisapeared) {
                                beacon.isInArea = false;
                                beacon.batteryVoltage = 0;
                                mDatabaseHelper.updateBeacon(beacon);
                                if (mSDHelper != null) {
                                    mSDHelper.notifyMyCarNotDetected();
                                    IBFHelper.INSTANCE.notifyMyCarLost(mContext);
                                }
                                Timber.d("device disappeared");
                            }
                        }
                    }
                }

                Timber.d("discovery finished");

                // Restarting here keeps discovery running in back-to-back rounds until stop clears
                // shouldDiscover.
                if (shouldDiscover) {
                    mBluetoothAdapter.startDiscovery();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                Timber.d("discovery started");
                // Each round starts with an empty list, so only sightings from this round count at
                // its end.
                lastRangingResult = new ArrayList<>();
            }
        }
    }

    private class BluetoothStateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null && action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                // A missing extra yields ERROR, which matches no case and is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:

                        Timber.d("Bluetooth off");

                        //Cancel discovery in case it is running in the system
                        mBluetoothAdapter.cancelDiscovery();

                        //Update beacon list
                        if (mLocallyPairedDevices != null) {
                            // Every saved beacon is cleared and written back, and the lost
                            // notification below goes out once, however many beacons were in area.
                            for (ScpBeacon beacon : mLocallyPairedDevices) {
                                if (beacon.isInArea) {
                                    beacon.isInArea = false;
                                }
                                mDatabaseHelper.updateBeacon(beacon);
                            }
                        }
                        //Notify device lost
                        if (mSDHelper != null) {
                            mSDHelper.notifyMyCarNotDetected();
                            IBFHelper.INSTANCE.notifyMyCarLost(mContext);
                        }

                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Timber.d("Turning Bluetooth off...");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Timber.d("Bluetooth on");
                        // The restart chain broke while Bluetooth was off, so discovery is started
                        // again here if wanted.
                        if (shouldDiscover) {
                            mBluetoothAdapter.startDiscovery();
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Timber.d("Turning Bluetooth on...");
                        break;
                }
            }
        }
    }

}
