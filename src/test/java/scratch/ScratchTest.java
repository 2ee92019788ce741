package scratch;

import android.app.Application;
import com.veldevan.aftermarket.Shell;
import com.veldevan.ibeacons.SCPBeaconManager;
import com.veldevan.mhub.app.SCPSmartDriveManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void t() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        org.altbeacon.beacon.logging.LogManager.setLogger(org.altbeacon.beacon.logging.Loggers.verboseLogger());
        org.altbeacon.beacon.logging.LogManager.setVerboseLoggingEnabled(true);
        org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Shell shell = new Shell();
        shell.startSignedOut();
        shell.signIn("driver", "drive2026");
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("Autostart", false).commit();
        System.out.println(shell.command("menu Beacons"));
        shell.settle(20000);
        System.out.println("XX scans " + ReflectionHelpers.getStaticField(stubs.host.BleRadioHost.class, "scans"));
        System.out.println(shell.screen());
        shell.settle(5000);
        SCPBeaconManager m = SCPBeaconManager.getInstance(app);
        System.out.println("XX started=" + m.isStarted() + " autostart=" + SCPSmartDriveManager.getInstance(app).isTripAutoStartEnabled()
          + " bt=" + android.preference.PreferenceManager.getDefaultSharedPreferences(app).getAll());
        System.out.println("XX portal " + com.veldevan.stubs.StubServers.portalData("Beacons"));
        Object abm = ReflectionHelpers.getField(m, "altBeaconManager");
        System.out.println("XX abm=" + abm);
        if (abm != null) System.out.println("XX consumers=" + ReflectionHelpers.getField(abm, "consumers") + " notifiers=" + ((org.altbeacon.beacon.BeaconManager) abm).getRangingNotifiers());
    }
}
