package com.veldevan.ibeacons.interaction;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.veldevan.ibeacons.SCPBeaconManager;
import com.veldevan.ibeacons.model.ScpBeacon;
import com.veldevan.ibeacons.model.UserActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Class used to get a reference to the SDFramework service.
 */
public class SDHelper {

    /**
     * Deferred action, run once when the service connection comes up. It lets public calls made
     * before binding completes be replayed rather than dropped.
     */
    private interface Listener {
        void onServiceBound();
    }

    private Context mContext;
    private Messenger mMessenger;
    private boolean mBound;
    private boolean mBindRequested;

    private ArrayList<Listener> mListeners;
    /**
     * Creates the queue on first use. Each call appends, so a request made twice while unbound is
     * replayed twice, in call order.
     */
    private void setListener(Listener listener){
        if(mListeners == null)
            mListeners = new ArrayList<>();
        mListeners.add(listener);
    }

    /**
     * Constructor. It gets called by the service with the Messenger
     * of the client that sent the request
     * @param messenger An object used to send messages to the SDFramework service
     */
    SDHelper(Messenger messenger) {
        // Built around a Messenger the client already supplied, so it counts as bound at once and
        // its public calls send directly. No bind or unbind happens for this instance, and
        // mContext stays null.
        mBound = true;
        mMessenger = messenger;
        if(mListeners != null && mListeners.size() > 0){
            for(Listener l : mListeners){
                if(l != null)
                    l.onServiceBound();
            }
            mListeners.clear();
        }
    }

    /**
     * Constructor to use when you want this class to bind to the SDFramework service.
     * Call unbindSDFramework when you're done using the SDFramework
     * @param context Context
     */
    public SDHelper(Context context) {
        // mConnection is already set here because field initializers run before the constructor
        // body, so bindSDFramework can pass it.
        mContext = context;
        mBound = false;
        bindSDFramework();
    }

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service.  We are communicating with the
            // service using a Messenger, so here we get a client-side
            // representation of that from the raw IBinder object.
            mMessenger = new Messenger(service);
            // Set before replaying listeners because each replayed call checks mBound and must
            // take the send path instead of queuing itself again.
            mBound = true;

            // notify listeners
            if(mListeners != null && mListeners.size() > 0){
                for(Listener l : mListeners){
                    if(l != null)
                        l.onServiceBound();
                }
                // Cleared after replay so each queued call runs only once, and a later reconnect
                // does not resend it.
                mListeners.clear();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mMessenger = null;
            // Calls made after this are queued again until onServiceConnected fires with a new
            // Messenger.
            mBound = false;
        }
    };

    /**
     * Binds to the SDFramework service
     */
    private void bindSDFramework() {
        String packageName = mContext.getPackageName();
        Intent intent = new Intent();
        // The service class is looked up in this app's own package, so binding only reaches a
        // service declared in the same application.
        intent.setClassName(packageName, "com.veldevan.mhub.interaction.SDFrameworkService");
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        mBindRequested = true;
    }

    /**
     * Unbinds from the SDFramework service
     */
    public void unbindSDFramework() {
        // Unbinds whenever a bind was requested, even if the connection was lost or never made.
        // Queued calls stay pending.
        if (mBindRequested) {
            mContext.unbindService(mConnection);
            mBindRequested = false;
            mBound = false;
        }
    }

    /**
     * Notify the SDFramework that the user's car was detected
     *
     * @param unitSerialNumber The serial number of the user's car
     */
    public void notifyMyCarDetected(final String unitSerialNumber) {
        // While unbound, the request is queued with its arguments captured and sent once the
        // service connects.
        if(!mBound){
            setListener(new Listener(){
                @Override
                public void onServiceBound() {
                    notifyMyCarDetected(unitSerialNumber);
                }
            });
            return;
        }
        Timber.i("subscriptionID:"+unitSerialNumber);
        Message msg = Message.obtain(null, SharedConstants.MSG_MY_CAR_DETECTED, 0, 0);
        msg.obj = unitSerialNumber;
        try {
            mMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Notify the SDFramework that the user's car was not detected.
     */
    public void notifyMyCarNotDetected() {
        if(!mBound){
            setListener(new Listener(){
                @Override
                public void onServiceBound() {
                    notifyMyCarNotDetected();
                }
            });
            return;
        }
        Message msg = Message.obtain(null, SharedConstants.MSG_MY_CAR_NOT_DETECTED, 0, 0);
        try {
            mMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Notify the SDFramework about the missing beacons for user activities
     *
     * @param missingBeacons List of missing beacons for user activities
     * @param checkingMode Checking mode used to check missing beacons
     */
    public void notifyMissingBeacons(final HashMap<UserActivity, List<ScpBeacon>> missingBeacons,
                                     final SCPBeaconManager.CheckingMode checkingMode) {
        if(!mBound){
            setListener(new Listener(){
                @Override
                public void onServiceBound() {
                    notifyMissingBeacons(missingBeacons, checkingMode);
                }
            });
            return;
        }

        List<MissingActivityMessage> activities = new ArrayList<>();
        
        // Build a list of the activities and missing beacons reminders to send to the mhub
        for (Map.Entry<UserActivity, List<ScpBeacon>> entry : missingBeacons.entrySet()) {
            UserActivity activity = entry.getKey();
            List<ScpBeacon> beacons = entry.getValue();
            // One entry is built per missing beacon, not per activity, so an activity with three
            // missing beacons yields three entries with the same activity name. An empty map still
            // sends the JSON "[]".
            for (ScpBeacon b : beacons) {
                // Format the last seen time info
                SimpleDateFormat ft = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                // lastTimeUpdated is read as epoch milliseconds and formatted to minute precision
                // in the device's default time zone.
                String lastSeen = ft.format(new Date(b.lastTimeUpdated));
                activities.add(new MissingActivityMessage(b.name, activity.name,
                        b.lastAddress, lastSeen));
            }
        }

        // Transform the list of activities to send into a JSON
        Gson gson = new Gson();
        String missingBeaconsMsg = gson.toJson(activities);

        Message msg = Message.obtain(null, SharedConstants.MSG_MISSING_BEACONS_CHECKED,
                0, 0);
        // Overwrites the 0 passed to obtain. The service side maps this number back to a mode.
        msg.arg1 = getCheckingModeInt(checkingMode);
        msg.getData().putString(SharedConstants.EXTRA_MISSING_BEACONS_MSG, missingBeaconsMsg);
        try {
            mMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Notifies the SDFramework about the current status of the vehicle
     */
    public void notifyCurrentMyCarStatus(final boolean vehicleInRange, final String unitSerialNumber) {
        if(!mBound){
            setListener(new Listener(){
                @Override
                public void onServiceBound() {
                    notifyCurrentMyCarStatus(vehicleInRange, unitSerialNumber);
                }
            });
            return;
        }
        // arg1 carries the range flag as 1 or 0. obj is left null when no serial number is given.
        Message msg = Message.obtain(null, SharedConstants.MSG_CURRENT_VEHICLE_STATUS,
                vehicleInRange ? 1 : 0, 0);
        if(unitSerialNumber != null){
            msg.obj = unitSerialNumber;
        }
        try {
            mMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Retrieves the notification that was used by the framework to create a foreground service
     * for detecting beacons
     */
    public void getCurrentForegroundNotification(final GetNotificationListener callback) {
        if(!mBound){
            setListener(new Listener(){
                @Override
                public void onServiceBound() {
                    getCurrentForegroundNotification(callback);
                }
            });
            return;
        }
        Message msg = Message.obtain(null, SharedConstants.MSG_GET_NOTIFICATION);
        // The no-argument Handler binds to the calling thread's Looper, so this must be called
        // from a thread that has one, and the callback runs on that thread.
        msg.replyTo = new Messenger(new IncomingHandler(callback));
        try {
            mMessenger.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private int getCheckingModeInt(SCPBeaconManager.CheckingMode checkingMode) {
        // A null mode throws NullPointerException here. Any other unmatched value falls back to
        // the currently-active mode.
        switch (checkingMode) {
            case CURRENTLY_ACTIVE:
                return SharedConstants.CHECKING_MODE_CURRENTLY_ACTIVE;
            case TODAY_ACTIVE:
                return SharedConstants.CHECKING_MODE_TODAY_ACTIVE;
        }
        return SharedConstants.CHECKING_MODE_CURRENTLY_ACTIVE;
    }

    /**
     *  Handler of the reply messages from the SDFramework service.
     */
    private static class IncomingHandler extends Handler {

        private GetNotificationListener mCallback;

        private IncomingHandler(GetNotificationListener callback){
            this.mCallback = callback;
        }

        @Override
        public void handleMessage(Message msg) {
            // Replies with a null notification are dropped, so the callback may never run. arg1
            // carries the notification id.
            if(msg.what == SharedConstants.MSG_GET_NOTIFICATION){
                Notification n = (Notification) msg.obj;
                if(n != null){
                    mCallback.onNotificationReceived(n, msg.arg1);
                }
            }
        }
    }

    public interface GetNotificationListener{
        void onNotificationReceived(Notification not, int id);
    }
}
