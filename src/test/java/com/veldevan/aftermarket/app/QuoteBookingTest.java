package com.veldevan.aftermarket.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.Shell;
import com.veldevan.aftermarket.models.WorkshopQuote;
import com.veldevan.stubs.StubServers;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 39 (services: quote & booking), beside AfterMarketTest's job 41 (one run of the app per test class: both book
 * the one pending service job): the quotes for an upcoming service near a typed address, listed in the order chosen,
 * the nearest booked.
 */
@RunWith(RobolectricTestRunner.class)
public class QuoteBookingTest {

    @Test
    public void quotesNearATypedAddressAreListedInTheChosenOrderAndOneIsBooked() throws Exception {
        Shell shell = new Shell();
        shell.start();
        shell.signIn("driver", "drive2026");
        shell.command("tap Allow"); // the battery-optimisation dialog after sign-in
        shell.command("menu Upcoming services");
        String screen = shell.command("tap button_quote");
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
        shell.command("tap spinner_sort"); // its drop-down
        shell.command("tap Distance");
        for (int i = 1; i < listed.size(); i++) {
            assertTrue(listed.get(i - 1).DistanceMeters <= listed.get(i).DistanceMeters);
        }
        assertEquals("Auto Service Part-Dieu", listed.get(0).Name);

        // the first row, the nearest workshop, booked
        shell.command("tap button_book");
        // another weekday picked in the booking calendar (one of the 7th to 22nd: the only one of its number in the grid)
        DateTimeFormatter format = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.getDefault());
        LocalDate day = LocalDate.parse(((TextView) shell.current().findViewById(R.id.text_date)).getText(), format).plusDays(1);
        while (day.getDayOfWeek().getValue() > 5 || day.getDayOfMonth() < 7 || day.getDayOfMonth() > 22) day = day.plusDays(1);
        if (!shell.command("tap text_date").contains(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault()).format(day).toUpperCase(Locale.getDefault())))
            shell.command("tap >");
        shell.command("tap " + day.getDayOfMonth());
        assertEquals(format.format(day), ((TextView) shell.current().findViewById(R.id.text_date)).getText().toString());
        shell.command("tap button_submit");
        shell.settle(2000);
        assertEquals("MainActivity", shell.current().getClass().getSimpleName());
        JsonObject job = StubServers.portalItem("ServiceJobs", "Id", 5001);
        assertEquals("Booked", job.get("Status").getAsString());
        assertEquals(listed.get(0).Id, job.get("WorkshopId").getAsInt());
    }
}
