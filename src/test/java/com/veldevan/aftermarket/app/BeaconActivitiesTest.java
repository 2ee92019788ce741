package com.veldevan.aftermarket.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonElement;
import com.veldevan.aftermarket.Shell;
import com.veldevan.stubs.StubServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 47 (missing-asset check): an activity removed with a long press in the Beacons screen's activities tab is
 * removed at the portal through the CC framework service, and leaves the list.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconActivitiesTest {

    @Test
    public void longPressedActivityIsRemovedAtThePortal() throws Exception {
        Shell shell = new Shell();
        shell.start();
        shell.signIn("driver", "drive2026");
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
