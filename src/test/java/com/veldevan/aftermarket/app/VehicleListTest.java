package com.veldevan.aftermarket.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veldevan.aftermarket.Shell;
import com.veldevan.ibeacons.BluetoothDeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Job 13 (vehicle switch): a vehicle picked in the vehicle list (MainActivity's right-hand drawer) becomes the dashboard's; the list is the signed-in user's. */
@RunWith(RobolectricTestRunner.class)
public class VehicleListTest {

    @Test
    public void vehiclePickedInTheVehicleListIsShownOnTheDashboard() throws Exception {
        Shell shell = new Shell();
        shell.start();
        shell.signIn("driver", "drive2026");
        shell.command("tap Allow"); // the battery-optimisation dialog after sign-in
        assertTrue(shell.screen().contains("text_vehicle AppCompatTextView \"Family car (FG-123-HK)\""));

        String screen = shell.command("drawer right");
        assertTrue(screen, screen.contains("City car (GB-456-LM)"));
        shell.command("tap City car (GB-456-LM)");
        shell.settle(2000);
        screen = shell.screen();
        assertTrue(screen, screen.contains("text_vehicle AppCompatTextView \"City car (GB-456-LM)\""));
        assertFalse(screen, screen.contains("titleTextView AppCompatTextView \"Vehicles\""));
    }

    @Test
    public void afterALogoutTheListHoldsTheNextUsersVehicles() throws Exception {
        // as in a new process: the Bluetooth manager the logout below closes is this app's, not an earlier test's
        ReflectionHelpers.setStaticField(BluetoothDeviceManager.class, "mInstance", null);
        Shell shell = new Shell();
        shell.startSignedOut();
        shell.signIn("driver", "drive2026");
        if (shell.screen().contains("Battery optimisation")) shell.command("tap Allow");
        shell.command("menu Settings");
        shell.command("tap Log out");
        shell.command("tap Yes");
        shell.signIn("partner", "partner2026");

        String screen = shell.command("drawer right");
        assertTrue(screen, screen.contains("City car (GB-456-LM)"));
        assertFalse(screen, screen.contains("Weekend car (HJ-789-NP)"));
    }
}
