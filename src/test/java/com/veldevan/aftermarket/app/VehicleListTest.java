package com.veldevan.aftermarket.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veldevan.aftermarket.Shell;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 13 (vehicle switch): a vehicle picked in the vehicle list (MainActivity's right-hand drawer) becomes the dashboard's. */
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
}
