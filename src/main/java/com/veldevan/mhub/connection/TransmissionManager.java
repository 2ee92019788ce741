/*
 * Sends recorded trips and geofence entry or exit events through a new TransmissionClient per
 * send, using one shared instance built from the application context. On creation it marks sending
 * or pending events as failed and deletes trips that have no events. A trip send sets the trip's
 * status, stores the result in the database when the client reports the end, and tells every
 * registered listener when the send starts and ends. A successful send can then resend the stored
 * failed trips.
 */
package com.veldevan.mhub.connection;

import android.content.Context;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.veldevan.mhub.dal.DatabaseHelper;
import com.veldevan.mhub.enums.EventStatus;
import com.veldevan.mhub.models.Trip;
import com.veldevan.mhub.mprofiler.EventType;

import java.util.ArrayList;
import java.util.List;

public class TransmissionManager {

    private static final String TAG = TransmissionManager.class.getSimpleName();
    /**
     * Created on the first call to getInstance and reused by every later call.
     */
    private static TransmissionManager mInstance = null;
    private Context mContext;
    private DatabaseHelper dbHelper;
    private ArrayList<TransmissionManagerListener> listeners = new ArrayList<>();

    private TransmissionManager(Context context) {
        mContext = context;
        dbHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
        // Events still sending or pending from an earlier run are treated as failed
        dbHelper.updateEventStatus(EventStatus.SENDING, EventStatus.FAILED_TO_SEND);
        dbHelper.updateEventStatus(EventStatus.PENDING, EventStatus.FAILED_TO_SEND);
        // Runs after the status resets above, and only once, since the constructor runs once per
        // process.
        dbHelper.deleteTripsWithNoEvents();
    }

    public static synchronized TransmissionManager getInstance(Context context) {
        if (mInstance == null) {
            // Keeps the application context, not the caller's, so the long-lived instance does not
            // hold a shorter-lived context such as an activity.
            mInstance = new TransmissionManager(context.getApplicationContext());
        }
        return mInstance;
    }

    public void addListener(TransmissionManagerListener listener) {
        // A listener already in the list is not added again, so each one gets a single callback
        // per event.
        if (listeners == null) {
            listeners = new ArrayList<>();
            listeners.add(listener);
        } else if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        Log.i(TAG, "listeners count:" + listeners.size());
    }

    public void removeListener(TransmissionManagerListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
        Log.i(TAG, "listeners count:" + listeners.size());
    }

    public void transferSingleTrip(final Trip trip, final boolean resendFailedTrips) {
        Log.i(TAG, "send trip:" + trip.id);
        // This status is set only on the object here; it is written to the database in
        // onTransmissionEnds through updateTrip.
        trip.setStatus(EventStatus.PENDING);
        TransmissionClient client = new TransmissionClient(mContext.getApplicationContext());
        client.setHandler(new TransmissionClientListener() {
            @Override
            public void onTransmissionEnds(ServiceError error) {
                super.onTransmissionEnds(error);
                if (error != null) {
                    trip.setStatus(EventStatus.FAILED_TO_SEND);
                } else {
                    trip.setStatus(EventStatus.DELIVERED);
                }
                dbHelper.updateTrip(trip);
                // After a successful send, the failed trips are resent. Each is sent through the
                // one-argument overload, which passes false, so their own successes do not start
                // another round of resends.
                if (resendFailedTrips && error == null) {
                    List<Trip> trips = dbHelper.getAllFailedTrips();
                    if (trips != null) {
                        transferTrips(trips);
                    }
                }
                // Listeners are told after the database update, with a null error on success.
                for (TransmissionManagerListener listener : listeners) {
                    if (listener != null) {
                        listener.onTripTransmissionFinished(trip, error);
                    }
                }
            }

            @Override
            public void onTransmissionStart() {
                super.onTransmissionStart();
                for (TransmissionManagerListener listener : listeners) {
                    if (listener != null) {
                        listener.onTripTransmissionStarted(trip);
                    }
                }
            }
        });
        // The trip's events are queued on the client before the transfer starts.
        client.queueTripEvents(trip);
        client.transferSingleTrip(trip);
    }

    public void transferSingleTrip(final Trip trip) {
        this.transferSingleTrip(trip, false);
    }

    public void transferTrips(List<Trip> trips) {
        for (Trip trip : trips) {
            // A FAILED_TO_SEND or PENDING trip is sent. DELIVERED and SENDING trips are skipped.
            if (trip.status != EventStatus.DELIVERED && trip.status != EventStatus.SENDING) {
                this.transferSingleTrip(trip);
            }
        }
    }

    /**
     * Geofence events do not go through the listeners and have no stored status. Each call builds
     * its own client.
     */
    public void sendDidEnterEvent(String geofenceId, double latitude, double longitude, double altitude, double accuracy) {
        Log.i(TAG, "Send geofencing event: " + EventType.GeofenceEntry.getEventName());
        TransmissionClient client = new TransmissionClient(mContext.getApplicationContext());
        client.sendGeofencingEvent(geofenceId, EventType.GeofenceEntry, latitude, longitude, altitude, accuracy);
    }

    public void sendDidExitEvent(String geofenceId, double latitude, double longitude, double altitude, double accuracy) {
        Log.i(TAG, "Send geofencing event: " + EventType.GeofenceExit.getEventName());
        TransmissionClient client = new TransmissionClient(mContext.getApplicationContext());
        client.sendGeofencingEvent(geofenceId, EventType.GeofenceExit, latitude, longitude, altitude, accuracy);
    }
}
