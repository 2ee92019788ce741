// Stands in for the phone's clock: the wall clock a phone reads (System.currentTimeMillis) comes from the network when
// the app starts and then runs on with the phone. Here it is Robolectric's clock (SystemClock), which the framework
// reads as the wall clock and which runs only as the tests and the start command run the app (Shell.settle; `wait`
// moves it on by hours or days at once): at each start of the app it is set to this machine's time, through Robolectric's
// TestEnvironmentLifecyclePlugin (listed in src/test/resources/META-INF/services). The libraries that read the wall
// clock for the app (Joda-Time's DateTime.now(), WorkManager's schedule) are instrumented by Robolectric
// (instrumentedPackages in src/test/resources/robolectric.properties), so they read this clock too.
package stubs.host;

import android.os.SystemClock;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowSystem;

public class ClockHost implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /** The phone's wall clock now: what the framework and the libraries above read as System.currentTimeMillis(). */
    public static long now() {
        return ShadowSystem.currentTimeMillis();
    }
}
