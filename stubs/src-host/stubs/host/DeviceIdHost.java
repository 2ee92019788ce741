// Stands in for the device id a phone always has (Settings.Secure.ANDROID_ID, 64 bits in hex, made once per device;
// Robolectric's settings have none): set in the phone's settings before the app starts, through Robolectric's
// TestEnvironmentLifecyclePlugin (listed in src/test/resources/META-INF/services). The same id at every start.
package stubs.host;

import android.provider.Settings;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class DeviceIdHost implements TestEnvironmentLifecyclePlugin {
    public static final String ANDROID_ID =
            String.format("%016x", UUID.nameUUIDFromBytes("stubs.host phone".getBytes(StandardCharsets.UTF_8)).getLeastSignificantBits());

    @Override
    public void onSetupApplicationState() {
        Settings.Secure.putString(null, Settings.Secure.ANDROID_ID, ANDROID_ID);
    }
}
