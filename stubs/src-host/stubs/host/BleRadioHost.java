// Stands in for the phone's Bluetooth LE radio (Robolectric's scanner hears nothing): the beacons near the phone, listed
// in stubs/beacons.txt, advertise once a second, and a scan the app runs gets each advertisement as the radio hands it
// over: AltBeacon's scanner (BluetoothLeScanner.startScan, filters applied) and the legacy BluetoothAdapter.startLeScan
// (through BluetoothHost). An advertisement is an iBeacon frame with the battery service data (0x180F, millivolts).
package stubs.host;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

@Implements(BluetoothLeScanner.class)
public class BleRadioHost extends ShadowBluetoothLeScanner {
    private static final Map<Object, Runnable> scans = new HashMap<>();

    @Implementation
    @Override
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        super.startScan(filters, settings, callback);
        listen(callback, (device, advertisement) -> {
            ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                    ClassParameter.from(byte[].class, advertisement.bytes));
            ScanResult result = new ScanResult(device, record, advertisement.rssi, SystemClock.elapsedRealtimeNanos());
            boolean matches = filters == null || filters.isEmpty();
            for (int i = 0; !matches && i < filters.size(); i++) matches = filters.get(i).matches(result);
            if (matches) callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        });
    }

    @Implementation
    @Override
    protected void stopScan(ScanCallback callback) {
        super.stopScan(callback);
        stop(callback);
    }

    /** BluetoothAdapter.startLeScan: every advertisement, unfiltered. */
    static void startLeScan(BluetoothAdapter.LeScanCallback callback) {
        listen(callback, (device, advertisement) -> callback.onLeScan(device, advertisement.rssi, advertisement.bytes));
    }

    static void stop(Object callback) {
        Runnable loop = scans.remove(callback);
        if (loop != null) new Handler(Looper.getMainLooper()).removeCallbacks(loop);
    }

    @Resetter
    public static void reset() {
        scans.clear();
    }

    /** Hands the listener each advertisement of the beacons near the phone now, and again every second while it scans. */
    private static void listen(Object callback, BiConsumer<BluetoothDevice, Advertisement> listener) {
        stop(callback);
        Handler main = new Handler(Looper.getMainLooper());
        Runnable loop = new Runnable() {
            @Override
            public void run() {
                if (scans.get(callback) != this) return;
                for (Advertisement advertisement : near()) {
                    listener.accept(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(advertisement.address), advertisement);
                }
                main.postDelayed(this, 1000);
            }
        };
        scans.put(callback, loop);
        main.post(loop);
    }

    private static final class Advertisement {
        String address;
        int rssi;
        byte[] bytes;
    }

    /** stubs/beacons.txt, read at each advertising round: UUID major minor tx-power rssi millivolts name. */
    private static List<Advertisement> near() {
        List<Advertisement> near = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(Paths.get("stubs", "beacons.txt"))) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                String[] f = line.trim().split("\\s+");
                UUID uuid = UUID.fromString(f[0]);
                int major = Integer.parseInt(f[1]), minor = Integer.parseInt(f[2]), millivolts = Integer.parseInt(f[5]);
                ByteBuffer frame = ByteBuffer.allocate(36)
                        .put(new byte[]{2, 0x01, 0x06})                        // flags
                        .put(new byte[]{26, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15}) // manufacturer data: iBeacon
                        .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits())
                        .putShort((short) major).putShort((short) minor).put(Byte.parseByte(f[3]))
                        .put(new byte[]{5, 0x16, 0x0F, 0x18, (byte) millivolts, (byte) (millivolts >> 8)}); // battery service data
                Advertisement advertisement = new Advertisement();
                advertisement.address = String.format("C0:FF:EE:%02X:%02X:%02X", major & 0xFF, minor >> 8 & 0xFF, minor & 0xFF);
                advertisement.rssi = Integer.parseInt(f[4]);
                advertisement.bytes = frame.array();
                near.add(advertisement);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return near;
    }
}
