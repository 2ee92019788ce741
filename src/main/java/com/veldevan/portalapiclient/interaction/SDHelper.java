package com.veldevan.portalapiclient.interaction;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.veldevan.portalapiclient.models.InsuredVehicle;

import timber.log.Timber;

/**
 * Tells the SDFramework service (named by class, so this library does not link to it) which
 * vehicle the user selected. Binds, sends one message, unbinds.
 */
public class SDHelper {

    private static final String SD_FRAMEWORK_SERVICE = "com.veldevan.mhub.interaction.SDFrameworkService";

    private Context mContext;

    public SDHelper(Context context) {
        mContext = context;
    }

    /**
     * The message carries the unit serial number in obj.
     */
    public void smartDriveVehicleSelected(final InsuredVehicle vehicle) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(mContext, SD_FRAMEWORK_SERVICE));
        mContext.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Message msg = Message.obtain(null, SharedConstants.MSG_SELECTED_VEHICLE_CHANGED);
                msg.obj = vehicle.getUnitSerialNumber();
                try {
                    new Messenger(service).send(msg);
                } catch (RemoteException e) {
                    Timber.e(e);
                }
                mContext.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
    }
}
