package com.veldevan.aftermarket.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.veldevan.aftermarket.Shell;
import com.veldevan.stubs.StubServers;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

/**
 * Beacons, as driver, with the beacons of stubs/beacons.txt near the phone. Jobs 46 (iBeacon pairing: a new beacon in
 * range, paired from the Beacons screen, is saved at the portal) and 48 (beacon battery: the low battery a paired
 * beacon advertises is shown and sent to the portal), through job 77's messages to the CC framework service (23 save
 * beacon, 211 battery status). Job 47 (missing-asset check): an activity removed with a long press in the Beacons
 * screen's activities tab is removed at the portal through the CC framework service, and leaves the list (its
 * notification of a missing asset, in beacon mode: SmartDriveTest).
 * The beacon test runs first: turning automatic start off stops the recording service, which closes the process's
 * Bluetooth manager, made in the first test of the JVM.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BeaconActivitiesTest {

    @Test
    public void aBeaconInRangeIsPairedAndALowBatteryIsShownAndSent() throws Exception {
        Shell shell = new Shell();
        shell.startSignedOut();
        shell.signIn("driver", "drive2026");
        shell.command("tap Allow"); // the battery-optimisation dialog after sign-in
        shell.command("swipe layout_summary up"); // the dashboard's shortcuts below the fold
        shell.command("tap locationButton"); // the Location screen asks for the location permission, which BLE scans need
        shell.command("menu Settings");
        shell.command("list list 15"); // "Start trips automatically" off: the Beacons screen then scans itself
        shell.command("back");
        shell.command("menu Beacons");
        shell.settle(10000);
        assertTrue(shell.screen().contains("Beacon battery low"));
        shell.command("tap OK");
        shell.command("tap Pair");
        shell.command("type etext_name Golf bag");
        shell.command("tap Save");
        shell.settle(2000);

        String paired = null;
        double battery = 0;
        for (JsonElement beacon : StubServers.portalData("Beacons")) {
            int minor = beacon.getAsJsonObject().get("MinorId").getAsInt();
            if (minor == 3) paired = beacon.getAsJsonObject().get("Name").getAsString();
            if (minor == 2) battery = beacon.getAsJsonObject().get("BatteryState").getAsDouble();
        }
        assertEquals("Golf bag", paired);
        assertEquals(2.55, battery, 0.001);
    }

    @Test
    public void longPressedActivityIsRemovedAtThePortal() throws Exception {
        Shell shell = new Shell();
        shell.startSignedOut();
        shell.signIn("driver", "drive2026");
        shell.command("tap Allow"); // the battery-optimisation dialog after sign-in
        shell.command("menu Beacons");
        assertTrue(shell.command("tap tab_activities").contains("\"Shopping\""));

        assertTrue(shell.command("hold Shopping").contains("Remove this activity?"));
        String screen = shell.command("tap button1");
        shell.settle(2000);
        assertFalse(screen, shell.screen().contains("\"Shopping\""));
        for (JsonElement activity : StubServers.portalData("UserActivities")) {
            assertFalse(activity.getAsJsonObject().get("Name").getAsString().equals("Shopping"));
        }
    }
}
