package com.veldevan.ibeacons;

import timber.log.Timber;

/**
 * Receives battery readings found by BLEBatteryManager. A class, so overriders can call super.
 */
public class BLEBatteryStatusListener {

    public void onBatteryStatusReceived(float voltage, int majorId, int minorId) {
        Timber.d("Battery status received: %s V for %d-%d", voltage, majorId, minorId);
    }
}
