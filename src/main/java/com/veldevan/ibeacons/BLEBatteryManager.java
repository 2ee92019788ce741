/*
 * Listens for BLE scan results through the startLeScan callback and decodes each advertisement in
 * parseScanRecord. When one advertisement carries both a matching iBeacon frame and battery
 * service data, the listener gets the voltage in volts together with the major and minor ids.
 * startScan and stopScan track mScanning, so a scan is not started twice and stopLeScan is not
 * called when no scan runs.
 */
package com.veldevan.ibeacons;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

import java.util.Locale;

import timber.log.Timber;

/**
 * Scans BLE advertisements of the APS iBeacons (UUID E2C56DB5-DFFB-48D2-B060-D0F5A71096E0) and reports
 * their battery voltage with their major and minor ids. The voltage is read from the Battery Service (0x180F)
 * service data of the same advertisement, in millivolts (2 bytes, little endian).
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
@SuppressWarnings("MissingPermission")
public class BLEBatteryManager {

    private static final String APS_IBEACON_UUID = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
    private static final int AD_TYPE_MANUFACTURER_DATA = 0xFF;
    private static final int AD_TYPE_SERVICE_DATA_16 = 0x16;
    private static final int BATTERY_SERVICE_UUID = 0x180F;

    /**
     * Stays null when the device has no Bluetooth service, and then startScan does nothing.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private BLEBatteryStatusListener mBatteryStatusListener;
    private boolean mScanning;

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            parseScanRecord(scanRecord);
        }
    };

    public BLEBatteryManager(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
    }

    public void setBatteryStatusListener(BLEBatteryStatusListener listener) {
        mBatteryStatusListener = listener;
    }

    public void startScan() {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled() || mScanning) {
            return;
        }
        // mScanning holds whether startLeScan succeeded, so a failed start can be tried again.
        mScanning = mBluetoothAdapter.startLeScan(mLeScanCallback);
        Timber.d("Battery scan started: %s", mScanning);
    }

    public void stopScan() {
        if (mBluetoothAdapter != null && mScanning) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
        // Cleared even without an adapter, so the next startScan can run.
        mScanning = false;
    }

    /**
     * Walks the advertisement's AD structures (length, type, data): the iBeacon frame gives UUID, major and
     * minor, the battery service data gives the voltage. Only frames with both are reported.
     */
    private void parseScanRecord(byte[] scanRecord) {
        String uuid = null;
        int majorId = 0;
        int minorId = 0;
        float voltage = -1;
        int index = 0;
        while (scanRecord != null && index < scanRecord.length) {
            // Each AD structure is a length byte counting the type byte and the data, then the
            // type, then the data. Example: length 26 at index 5 puts the type at 6, the data from
            // 7 to 31, and the next structure at 32.
            int length = scanRecord[index] & 0xFF;
            // A zero length stops the walk. So does a structure whose last byte, at index +
            // length, would lie past the array, which keeps the reads inside it.
            if (length == 0 || index + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[index + 1] & 0xFF;
            int data = index + 2;
            // A length of at least 26 leaves the 25 data bytes these reads need. Data bytes 2 and
            // 3 must be 0x02 and 0x15; they are followed by 16 UUID bytes from data + 4, then
            // major and minor, each high byte first.
            if (type == AD_TYPE_MANUFACTURER_DATA && length >= 26
                    && (scanRecord[data + 2] & 0xFF) == 0x02 && (scanRecord[data + 3] & 0xFF) == 0x15) {
                uuid = toUuidString(scanRecord, data + 4);
                // Example: bytes 0x01 0x2C give major 300.
                majorId = ((scanRecord[data + 20] & 0xFF) << 8) | (scanRecord[data + 21] & 0xFF);
                minorId = ((scanRecord[data + 22] & 0xFF) << 8) | (scanRecord[data + 23] & 0xFF);
            } else if (type == AD_TYPE_SERVICE_DATA_16 && length >= 5
                    && (((scanRecord[data + 1] & 0xFF) << 8) | (scanRecord[data] & 0xFF)) == BATTERY_SERVICE_UUID) {
                // Also low byte first: 0x1C 0x0C is 3100 mV, reported as 3.1 V.
                int millivolts = ((scanRecord[data + 3] & 0xFF) << 8) | (scanRecord[data + 2] & 0xFF);
                voltage = millivolts / 1000f;
            }
            index += length + 1;
        }
        // voltage starts at -1, so an advertisement without battery data reports nothing. When a
        // record holds a field twice, the later value wins.
        if (APS_IBEACON_UUID.equalsIgnoreCase(uuid) && voltage >= 0 && mBatteryStatusListener != null) {
            mBatteryStatusListener.onBatteryStatusReceived(voltage, majorId, minorId);
        }
    }

    /**
     * Writes 16 bytes as uppercase hex in 8-4-4-4-12 groups, the same layout as the UUID constant;
     * equalsIgnoreCase would also accept lowercase.
     */
    private static String toUuidString(byte[] bytes, int offset) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            if (i == 4 || i == 6 || i == 8 || i == 10) {
                builder.append('-');
            }
            builder.append(String.format(Locale.US, "%02X", bytes[offset + i] & 0xFF));
        }
        return builder.toString();
    }
}
