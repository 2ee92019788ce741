/*
 * Gives clients remote control of the beacon manager and the Bluetooth device manager through a
 * Messenger. onBind hands out the binder of a Messenger wrapping IncomingHandler. Each client
 * Message uses what to pick the command (start, stop, close or set checking mode), arg2 to pick
 * the device type, and arg1 to carry a checking-mode integer. Each manager is fetched from its
 * getInstance on the first command that needs it and kept in a field for later messages. On start,
 * the sender's replyTo Messenger is wrapped in an SDHelper so the manager can report back to that
 * client.
 */
package com.veldevan.ibeacons.interaction;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.veldevan.ibeacons.BluetoothDeviceManager;
import com.veldevan.ibeacons.SCPBeaconManager;

import timber.log.Timber;

/**
 * The iBFramework is responsible of
 * providing remote access to the SCPBeaconManager.
 */
public class iBFrameworkService extends Service {

    /**
     * Reference to the BeaconManager
     */
    private SCPBeaconManager mSCPBeaconManager;


    /**
     * Reference to the BluetoothDeviceManager
     */
    private BluetoothDeviceManager mBluetoothDeviceManager;

    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler());

    /**
     * Handler of incoming messages from clients.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // arg2 must be BLUETOOTH_TYPE_IBEACONS (1) or BLUETOOTH_TYPE_BLUETOOTH_DEVICE (2); any
            // other value matches no branch, so the four known commands do nothing.
            int device = msg.arg2;

            switch (msg.what) {
	            // Start the beacon discovering service
                case SharedConstants.MSG_START_BEACONS_DISCOVERING:
                    if(device == SharedConstants.BLUETOOTH_TYPE_IBEACONS) {
                        if (mSCPBeaconManager == null) {
                            mSCPBeaconManager = SCPBeaconManager.getInstance(getApplicationContext());
                        }
                        // The Messenger-taking SDHelper constructor marks itself bound at once, so
                        // the manager's notify calls are sent straight to the client's replyTo
                        // instead of waiting for a service connection.
                        mSCPBeaconManager.start(
                                /** msg.replyTo contains a Messenger reference to the entity that sent the request*/
                                new SDHelper(msg.replyTo),
                                getCheckingModeFromInt(msg.arg1));
                    } else if (device == SharedConstants.BLUETOOTH_TYPE_BLUETOOTH_DEVICE){
                        if (mBluetoothDeviceManager == null) {
                            mBluetoothDeviceManager = BluetoothDeviceManager.getInstance(getApplicationContext());
                        }
                        // The Bluetooth device path takes no checking mode, so arg1 is ignored
                        // here.
                        mBluetoothDeviceManager.start(
                                /** msg.replyTo contains a Messenger reference to the entity that sent the request*/
                                new SDHelper(msg.replyTo));
	                    Timber.d("Start Discovery");
                    }
                    break;
	            // Stop the beacon discovering service
                case SharedConstants.MSG_STOP_BEACONS_DISCOVERING:
                    if(device == SharedConstants.BLUETOOTH_TYPE_IBEACONS) {
                        if(mSCPBeaconManager == null)
                        {
                            mSCPBeaconManager = SCPBeaconManager.getInstance(getApplicationContext());
                        }
                        // Stopping only happens when getCustomUserActivities is empty; otherwise
                        // the request is just logged and scanning keeps running.
                        if(mSCPBeaconManager.getCustomUserActivities().size() <= 0) {
                            mSCPBeaconManager.stop();
                        }else{
	                        Timber.d("Can't stop beacon manager. User activities defined");
                        }
                    } else if (device == SharedConstants.BLUETOOTH_TYPE_BLUETOOTH_DEVICE){
                        if (mBluetoothDeviceManager == null) {
                            mBluetoothDeviceManager = BluetoothDeviceManager.getInstance(getApplicationContext());
                        }
                        mBluetoothDeviceManager.stop();
	                    Timber.d("Stop Discovery");
                    }
                    break;
                case SharedConstants.MSG_CLOSE_BEACONS_MANAGER:
                    if(device == SharedConstants.BLUETOOTH_TYPE_IBEACONS) {
                        if(mSCPBeaconManager == null)
                        {
                            mSCPBeaconManager = SCPBeaconManager.getInstance(getApplicationContext());
                        }
                        // The two managers expose different close methods: close for beacons and
                        // onClose for Bluetooth devices.
                        mSCPBeaconManager.close();
                    } else if (device == SharedConstants.BLUETOOTH_TYPE_BLUETOOTH_DEVICE){
                        if (mBluetoothDeviceManager == null) {
                            mBluetoothDeviceManager = BluetoothDeviceManager.getInstance(getApplicationContext());
                        }
                        mBluetoothDeviceManager.onClose();
	                    Timber.d("Close Beacon Manager");
                    }
                    break;
                case SharedConstants.MSG_SET_BEACONS_CHECKING_MODE:
                    if(device == SharedConstants.BLUETOOTH_TYPE_IBEACONS) {
                        if(mSCPBeaconManager == null)
                        {
                            mSCPBeaconManager = SCPBeaconManager.getInstance(getApplicationContext());
                        }
                        // Only the iBeacons type has a checking mode; the same message with the
                        // Bluetooth device type falls through to break.
                        mSCPBeaconManager.setCheckingMode(getCheckingModeFromInt(msg.arg1));
                    }
                    break;
                default:
                    // Unknown what codes go to the base Handler, which does nothing with them.
                    super.handleMessage(msg);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The same Messenger is returned for every binding intent, so all clients share one
        // handler and the same two manager fields.
        return mMessenger.getBinder();
    }

    /**
     * Reverses SDHelper.getCheckingModeInt. For example, 2 maps to TODAY_ACTIVE, while 1 and any
     * unknown value, such as 0 from an unset arg1, map to CURRENTLY_ACTIVE.
     */
    private SCPBeaconManager.CheckingMode getCheckingModeFromInt(int checkingModeInt) {
        switch (checkingModeInt) {
            case SharedConstants.CHECKING_MODE_CURRENTLY_ACTIVE:
                return SCPBeaconManager.CheckingMode.CURRENTLY_ACTIVE;
            case SharedConstants.CHECKING_MODE_TODAY_ACTIVE:
                return SCPBeaconManager.CheckingMode.TODAY_ACTIVE;
        }
        return SCPBeaconManager.CheckingMode.CURRENTLY_ACTIVE;
    }
}
