/*
 * Wraps each request in an android.os.Message, sends it to the bound service's Messenger, and
 * turns the reply into a ServiceResponse for the caller's ServiceCallback. Every public call goes
 * through send(). While the service is unbound, send starts binding once and parks the call in
 * mListeners, and onServiceConnected flushes that queue. The flags mBound and mBinding and the
 * queue are shared by send, the ServiceConnection and unbindCCFramework, and unbinding drops
 * whatever is still queued. JSON in both directions goes through mGson and its beacon and activity
 * type adapters.
 */
package com.veldevan.ibeacons.interaction;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.veldevan.ibeacons.api.ServiceCallback;
import com.veldevan.ibeacons.api.ServiceResponse;
import com.veldevan.ibeacons.api.gson.ScpBeaconTypeAdapter;
import com.veldevan.ibeacons.api.gson.UserActivityTypeAdapter;
import com.veldevan.ibeacons.model.ScpBeacon;
import com.veldevan.ibeacons.model.UserActivity;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import timber.log.Timber;

/**
 * Talks to the portal client's CCFrameworkService through Messengers: beacons and user activities. Calls
 * made before the bind completes are queued and replayed once the connection arrives. Answers come on the
 * main thread.
 */
public class CCHelper {
    private final Context mContext;
    private final ServiceConnection mConnection;
    /**
     * Set from the binder in onServiceConnected and cleared on disconnect; send dereferences it
     * only after checking mBound.
     */
    private Messenger mService;
    /**
     * True only between onServiceConnected and a disconnect or unbind.
     */
    private boolean mBound;
    /**
     * True once bindService has been called and no connection has arrived yet. It keeps send from
     * binding a second time while a bind is in flight.
     */
    private boolean mBinding;
    /**
     * Calls made while unbound, each re-running send once the service connects; emptied on connect
     * and on unbind.
     */
    private final ArrayList<Listener> mListeners = new ArrayList<>();
    /**
     * One Gson for every call, so list replies and activity JSON all pass through the same
     * ScpBeacon and UserActivity adapters.
     */
    private final Gson mGson = new GsonBuilder()
            .registerTypeAdapter(ScpBeacon.class, new ScpBeaconTypeAdapter())
            .registerTypeAdapter(UserActivity.class, new UserActivityTypeAdapter())
            .create();

    private interface Listener {
        void onServiceBound();
    }

    public CCHelper(Context context) {
        mContext = context;
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder binder) {
                mService = new Messenger(binder);
                mBound = true;
                mBinding = false;
                // Copy, then clear, before replaying. Each replayed send now sees mBound true and
                // goes straight out, and iterating a copy lets mListeners change while the queued
                // calls run.
                ArrayList<Listener> listeners = new ArrayList<>(mListeners);
                mListeners.clear();
                for (Listener l : listeners) {
                    l.onServiceBound();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // After a disconnect both flags are false, so the next send calls bindCCFramework
                // again and queues itself.
                mService = null;
                mBound = false;
                mBinding = false;
            }
        };
    }

    public void bindCCFramework() {
        Intent intent = new Intent();
        // Explicit intent that names the service class by its full name inside this app's own
        // package.
        intent.setClassName(mContext.getPackageName(), "com.veldevan.portalapiclient.interaction.CCFrameworkService");
        mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // Set after bindService returns. onServiceConnected arrives later on the main thread, so
        // any send in between only queues.
        mBinding = true;
    }

    public void unbindCCFramework() {
        if (mBound || mBinding) {
            mContext.unbindService(mConnection);
            mBound = false;
            mBinding = false;
            // Queued calls are discarded here, and their callbacks are never called.
            mListeners.clear();
        }
    }

    public void getBeacons(ServiceCallback<ServiceResponse<List<ScpBeacon>>> callback) {
        // The anonymous TypeToken subclass keeps the ArrayList<ScpBeacon> element type at runtime,
        // which mGson needs to parse the reply's JSON array.
        send(Message.obtain(null, SharedConstants.MSG_GET_BEACONS), new TypeToken<ArrayList<ScpBeacon>>() {}.getType(), callback);
    }

    public void getUserActivities(ServiceCallback<ServiceResponse<List<UserActivity>>> callback) {
        send(Message.obtain(null, SharedConstants.MSG_GET_USER_ACTIVITIES), new TypeToken<ArrayList<UserActivity>>() {}.getType(), callback);
    }

    public void saveBeacon(ScpBeacon beacon, ServiceCallback<ServiceResponse<Void>> callback) {
        Message msg = beaconMessage(SharedConstants.MSG_SAVE_BEACON, beacon);
        // Full beacon JSON from the same adapter mGson uses, next to the ids that beaconMessage
        // already put in arg1, arg2 and obj.
        msg.getData().putString(SharedConstants.MSG_BEACON_OBJECT_KEY, new ScpBeaconTypeAdapter().serialize(beacon).toString());
        send(msg, null, callback);
    }

    public void removeBeacon(ScpBeacon beacon, ServiceCallback<ServiceResponse<Void>> callback) {
        send(beaconMessage(SharedConstants.MSG_REMOVE_BEACON, beacon), null, callback);
    }

    public void setRecordingBeacon(int subscriptionId, ScpBeacon beacon, ServiceCallback<ServiceResponse<Void>> callback) {
        Message msg = beaconMessage(SharedConstants.MSG_SET_RECORDING_BEACON, beacon);
        // The subscription id goes in the data Bundle, since arg1 and arg2 already carry the
        // beacon's major and minor ids.
        msg.getData().putInt(SharedConstants.MSG_SUBSCRIPTION_ID_KEY, subscriptionId);
        send(msg, null, callback);
    }

    public void removeRecordingBeacon(int subscriptionId, ScpBeacon beacon, ServiceCallback<ServiceResponse<Void>> callback) {
        Message msg = beaconMessage(SharedConstants.MSG_REMOVE_RECORDING_BEACON, beacon);
        msg.getData().putInt(SharedConstants.MSG_SUBSCRIPTION_ID_KEY, subscriptionId);
        send(msg, null, callback);
    }

    public void updateBeaconBatteryStatus(ScpBeacon beacon, ServiceCallback<ServiceResponse<Void>> callback) {
        Message msg = beaconMessage(SharedConstants.MSG_UPDATE_BEACON_BATTERY_STATUS, beacon);
        msg.getData().putString(SharedConstants.MSG_BATTERY_STATUS_KEY, String.valueOf(beacon.batteryVoltage));
        // The report time is the current moment as Joda's ISO 8601 text, in the default time zone.
        msg.getData().putString(SharedConstants.MSG_BATTERY_STATUS_REPORTED_ON_KEY, DateTime.now().toString());
        send(msg, null, callback);
    }

    public void addUserActivity(UserActivity activity, ServiceCallback<ServiceResponse<Void>> callback) {
        // The activity travels as a JSON string in obj. No result type is given, so any obj in the
        // reply is never parsed.
        send(Message.obtain(null, SharedConstants.MSG_ADD_USER_ACTIVITY, mGson.toJson(activity, UserActivity.class)), null, callback);
    }

    /**
     * The activity's JSON; the beacons it loses are listed under "RemovedBeacons".
     */
    public void removeUserActivity(UserActivity activity, List<ScpBeacon> beacons, ServiceCallback<ServiceResponse<Void>> callback) {
        JsonObject json = mGson.toJsonTree(activity, UserActivity.class).getAsJsonObject();
        // beaconsJson returns an empty array for null, so "RemovedBeacons" is present in every
        // request.
        json.add("RemovedBeacons", beaconsJson(beacons));
        send(Message.obtain(null, SharedConstants.MSG_REMOVE_USER_ACTIVITY, json.toString()), null, callback);
    }

    /**
     * The activity's JSON as it is now, with its name before the change under "OldName" and the beacons it
     * lost under "RemovedBeacons".
     */
    public void updateUserActivity(UserActivity activity, String nameBeforeChange, List<ScpBeacon> removedBeacons,
                                   ServiceCallback<ServiceResponse<Void>> callback) {
        JsonObject json = mGson.toJsonTree(activity, UserActivity.class).getAsJsonObject();
        json.addProperty("OldName", nameBeforeChange);
        json.add("RemovedBeacons", beaconsJson(removedBeacons));
        send(Message.obtain(null, SharedConstants.MSG_RENAME_USER_ACTIVITY, json.toString()), null, callback);
    }

    /**
     * Serializes each beacon with one adapter instance, in list order; a null list gives [].
     */
    private JsonArray beaconsJson(List<ScpBeacon> beacons) {
        JsonArray array = new JsonArray();
        if (beacons != null) {
            ScpBeaconTypeAdapter adapter = new ScpBeaconTypeAdapter();
            for (ScpBeacon beacon : beacons) {
                array.add(adapter.serialize(beacon));
            }
        }
        return array;
    }

    /**
     * The service names the major id the integration code and the minor id the vertical id.
     */
    private static Message beaconMessage(int what, ScpBeacon beacon) {
        Message msg = Message.obtain(null, what, beacon.majorId, beacon.minorId, beacon.UUId);
        // A fresh Bundle, so the callers' getData().putString/putInt calls write into this
        // message's own data.
        msg.setData(new Bundle());
        return msg;
    }

    /**
     * A null resultType means the call has no result to parse. A null callback means the reply is
     * read and dropped.
     */
    private <T> void send(final Message msg, final Type resultType, final ServiceCallback<ServiceResponse<T>> callback) {
        if (!mBound) {
            // Only the first unbound call starts binding; later ones just queue behind it.
            if (!mBinding) {
                bindCCFramework();
            }
            // Captures the same message, type and callback and sends them again, unchanged, once
            // the bind completes.
            mListeners.add(new Listener() {
                @Override
                public void onServiceBound() {
                    send(msg, resultType, callback);
                }
            });
            return;
        }
        // Each call gets its own reply Messenger and handler, so every reply reaches the right
        // callback without any request id.
        msg.replyTo = new Messenger(new IncomingHandler<T>(resultType, callback));
        try {
            mService.send(msg);
        } catch (RemoteException e) {
            // No reply will come, so the failure is reported here. The exception text becomes the
            // error message, which getErrorText returns before any other text.
            Timber.e(e, "CCFramework call %d failed", msg.what);
            if (callback != null) {
                callback.onResult(new ServiceResponse<T>(null, false, false, null, e.getMessage()));
            }
        }
    }

    /**
     * Reply: arg1 is the success flag, arg2 the from-cache flag, obj the JSON result (for the list calls);
     * on failure the Bundle holds the error texts.
     */
    private class IncomingHandler<T> extends Handler {
        private final Type mResultType;
        private final ServiceCallback<ServiceResponse<T>> mCallback;

        private IncomingHandler(Type resultType, ServiceCallback<ServiceResponse<T>> callback) {
            super(Looper.getMainLooper());
            mResultType = resultType;
            mCallback = callback;
        }

        @Override
        public void handleMessage(Message msg) {
            // With no callback, the reply is not read any further.
            if (mCallback == null) {
                return;
            }
            // The cache flag is read for both outcomes, so a failed answer can also be marked as
            // coming from cache.
            boolean fromCache = msg.arg2 == SharedConstants.RESPONSE_IS_FROM_CACHE;
            if (msg.arg1 == SharedConstants.RESPONSE_IS_SUCCESSFUL) {
                T result = null;
                // Void calls pass no type, and a success without obj also leaves the result null.
                // For example, getBeacons with obj "[]" yields an empty ArrayList.
                if (mResultType != null && msg.obj != null) {
                    result = mGson.fromJson(String.valueOf(msg.obj), mResultType);
                }
                mCallback.onResult(new ServiceResponse<T>(result, true, fromCache, null, null));
            } else {
                // Message.getData never returns null. An absent key gives null, and getErrorText
                // then falls back to its next text.
                Bundle bundle = msg.getData();
                mCallback.onResult(new ServiceResponse<T>(null, false, fromCache,
                        bundle.getString(SharedConstants.MSG_ERROR_MESSAGE_FROM_CODE_KEY),
                        bundle.getString(SharedConstants.MSG_ERROR_MESSAGE_KEY)));
            }
        }
    }
}
