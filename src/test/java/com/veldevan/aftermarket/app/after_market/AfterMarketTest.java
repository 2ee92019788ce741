package com.veldevan.aftermarket.app.after_market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.Shell;
import com.veldevan.aftermarket.app.QuoteActivity;
import com.veldevan.aftermarket.app.QuoteListAdapter;
import com.veldevan.aftermarket.models.WorkshopQuote;
import com.veldevan.stubs.StubServers;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Services. Job 39 (quote & booking): the quotes for an upcoming service near a typed address, listed in the order
 * chosen, one booked. Job 41 (after-market): a new service job is booked from the Services screen: the workshops
 * quoting for it are found near an address the user types (at their distance from it), one is picked and the
 * booking's result goes back through each screen to Services.
 */
@RunWith(RobolectricTestRunner.class)
public class AfterMarketTest {

    @Test
    public void newJobIsBookedAtAWorkshopFoundNearATypedAddress() throws Exception {
        Shell shell = signedIn();
        shell.command("menu Services");
        shell.command("tap Oil change Oil filter Brake check");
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
        JsonObject job = null;
        for (JsonElement j : StubServers.portalData("ServiceJobs")) {
            if (j.getAsJsonObject().get("Id").getAsInt() == 5001) job = j.getAsJsonObject();
        }
        assertEquals("Booked", job.get("Status").getAsString());
        assertEquals(601, job.get("WorkshopId").getAsInt());
    }

    @Test
    public void quotesNearATypedAddressAreListedInTheChosenOrderAndOneIsBooked() throws Exception {
        Shell shell = signedIn();
        shell.command("menu Upcoming services");
        shell.command("tap button_quote");
        String screen = shell.screen();
        assertTrue(screen, screen.contains("value_vehicle AppCompatTextView \"Family car\"")
                && screen.contains("value_type AppCompatTextView \"Regular service\""));

        shell.command("type text_search 10 Rue Garibaldi, Lyon");
        shell.command("tap button_search");
        QuoteActivity quotes = (QuoteActivity) shell.current();
        List<WorkshopQuote> listed = ((QuoteListAdapter) ((ListView) quotes.findViewById(R.id.list_quote)).getAdapter()).getData();
        assertTrue(listed.toString(), listed.size() >= 2);
        for (int i = 1; i < listed.size(); i++) {
            assertTrue(listed.get(i - 1).Quote <= listed.get(i).Quote);
        }
        ((Spinner) quotes.findViewById(R.id.spinner_sort)).setSelection(1); // by distance
        shell.settle(500);
        for (int i = 1; i < listed.size(); i++) {
            assertTrue(listed.get(i - 1).DistanceMeters <= listed.get(i).DistanceMeters);
        }
        assertEquals("Auto Service Part-Dieu", listed.get(0).Name);

        // the first row, the nearest workshop, booked
        shell.command("tap button_book");
        shell.command("tap button_submit");
        shell.settle(2000);
        assertEquals("MainActivity", shell.current().getClass().getSimpleName());
        assertEquals("Booked", job(5001).get("Status").getAsString());
        assertEquals(listed.get(0).Id, job(5001).get("WorkshopId").getAsInt());
    }

    private static JsonObject job(int id) throws Exception {
        for (JsonElement j : StubServers.portalData("ServiceJobs")) {
            if (j.getAsJsonObject().get("Id").getAsInt() == id) return j.getAsJsonObject();
        }
        throw new AssertionError("no service job " + id);
    }

    /** The app's singletons outlive a test in this JVM, its stored vehicles do not: signs in afresh. */
    private static Shell signedIn() throws Exception {
        Shell shell = new Shell();
        shell.start();
        if (!shell.screen().contains("username")) {
            shell.command("menu Log out");
            shell.settle(2000);
        }
        shell.command("type username driver");
        shell.command("type password drive2026");
        shell.command("tap login_button");
        shell.settle(3000);
        return shell;
    }
}
