package com.veldevan.aftermarket.app.after_market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.veldevan.aftermarket.Shell;
import com.veldevan.stubs.StubServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 41 (after-market): a new service job is booked from the Services screen: the workshops quoting for it are found
 * near an address the user types (at their distance from it), one is picked and the booking's result goes back through
 * each screen to Services; a dismissed job leaves the list; a past service's actuals saved keep its date and notes.
 */
@RunWith(RobolectricTestRunner.class)
public class AfterMarketTest {

    private static Shell signedIn() throws Exception {
        Shell shell = new Shell();
        shell.startSignedOut();
        shell.signIn("driver", "drive2026");
        shell.command("tap Allow"); // the battery-optimisation dialog after sign-in
        return shell;
    }

    @Test
    public void newJobIsBookedAtAWorkshopFoundNearATypedAddress() throws Exception {
        Shell shell = signedIn();
        shell.command("menu Services");
        shell.command("tap Oil change Oil filter Brake check");
        shell.command("swipe bookButton up"); // the open job's buttons below the fold
        shell.command("tap bookButton");
        assertEquals("PickWorkshopActivity", shell.current().getClass().getSimpleName());

        shell.command("type search 10 Rue Garibaldi, Lyon");
        String found = shell.command("tap searchButton");
        assertTrue(found, found.contains("Garage du Rhone") && found.contains("Auto Service Part-Dieu"));
        // at their distance from the address: the garage there 0 km away, none in another country
        assertTrue(found, found.contains("\"~0 km\"") && !found.matches("(?s).*~\\d{3,} km.*"));

        shell.command("tap Garage du Rhone");
        shell.command("tap nextButton");
        shell.command("tap bookButton");
        shell.settle(2000);
        assertEquals("MainActivity", shell.current().getClass().getSimpleName());
        JsonObject job = StubServers.portalItem("ServiceJobs", "Id", 5001);
        assertEquals("Booked", job.get("Status").getAsString());
        assertEquals(601, job.get("WorkshopId").getAsInt());
    }

    @Test
    public void dismissedJobLeavesTheList() throws Exception {
        Shell shell = signedIn();
        shell.command("menu Services");
        shell.command("tap Oil change Oil filter Brake check");
        shell.command("swipe deleteButton up");
        shell.command("tap deleteButton");
        String screen = shell.command("tap Yes");
        assertEquals("Canceled", StubServers.portalItem("ServiceJobs", "Id", 5001).get("Status").getAsString());
        assertFalse(screen, screen.contains("Oil change Oil filter Brake check"));
    }

    @Test
    public void savedActualsOfAPastServiceKeepItsDateAndNotes() throws Exception {
        Shell shell = signedIn();
        String date = shell.command("menu Service history").replaceAll("(?s).*(value_date AppCompatTextView \"[^\"]*\").*", "$1");
        shell.command("menu Services");
        shell.command("hold Front brake pads");
        shell.command("type cost 215.5");
        shell.command("swipe cost up"); // Save below the fold
        shell.command("tap saveButton");
        shell.settle(2000);
        String history = shell.command("menu Service history");
        assertTrue(history, history.contains(date));
        assertFalse(StubServers.portalItem("ServiceJobs", "Id", 5003).has("Notes"));
    }
}
