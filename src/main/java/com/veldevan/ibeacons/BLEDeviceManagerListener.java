package com.veldevan.ibeacons;

/**
 * Receives the results of BluetoothDeviceManager's pairing calls and remote list reloads.
 */
public interface BLEDeviceManagerListener {
    void pairingFinished(boolean success);

    void unpairingFinished(boolean success);

    void remoteListUpdated();
}
