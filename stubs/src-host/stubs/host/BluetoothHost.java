// Stands in for the phone's Bluetooth settings: the phone is paired with the hands-free of driver's Weekend car, so the
// app's Bluetooth screen offers it among the phone's devices. A Robolectric shadow (listed in robolectric.properties)
// over Robolectric's own adapter shadow; the device is made when the app first asks.
package stubs.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;
import java.util.Set;

@Implements(BluetoothAdapter.class)
public class BluetoothHost extends ShadowBluetoothAdapter {
    public static final String HANDS_FREE = "Sandero hands-free", HANDS_FREE_ADDRESS = "00:1E:3C:10:31:03";

    @Implementation
    @Override
    protected Set<BluetoothDevice> getBondedDevices() {
        BluetoothDevice handsFree = ShadowBluetoothDevice.newInstance(HANDS_FREE_ADDRESS);
        ((ShadowBluetoothDevice) Shadow.extract(handsFree)).setName(HANDS_FREE);
        return Collections.singleton(handsFree);
    }

    /** A Bluetooth LE scan: the radio (BleRadioHost) hands over the advertisements of the beacons near the phone. */
    @Implementation
    @Override
    protected boolean startLeScan(BluetoothAdapter.LeScanCallback callback) {
        BleRadioHost.startLeScan(callback);
        return super.startLeScan(callback);
    }

    @Implementation
    @Override
    protected void stopLeScan(BluetoothAdapter.LeScanCallback callback) {
        BleRadioHost.stop(callback);
        super.stopLeScan(callback);
    }
}
