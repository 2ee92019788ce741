/*
 * Callbacks that BeaconsListAdapter uses to report row taps and pair-button taps.
 */
package com.veldevan.aftermarket.app;

import com.veldevan.ibeacons.model.ScpBeacon;

interface BeaconsClickListener {
    void onBeaconClicked(ScpBeacon beacon);
    void onBeaconPairButtonClicked(ScpBeacon beacon);
}
