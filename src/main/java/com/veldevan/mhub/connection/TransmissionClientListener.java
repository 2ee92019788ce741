package com.veldevan.mhub.connection;

import android.util.Log;

/**
 * Handler of one TransmissionClient run; subclasses override and call super.
 */
public class TransmissionClientListener {

    private static final String TAG = TransmissionClientListener.class.getSimpleName();

    public void onTransmissionStart() {
        Log.i(TAG, "transmission started");
    }

    public void onTransmissionEnds(ServiceError error) {
        Log.i(TAG, "transmission ended" + (error == null ? "" : " with error " + error.name()));
    }
}
