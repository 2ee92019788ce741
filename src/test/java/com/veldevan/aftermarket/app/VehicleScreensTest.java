/*
 * Opens driver's vehicle screens through ScoreScreensTest.open and compares what they show with
 * values worked out from StubServers' portal data, so the expected text follows the stub's data
 * and not fixed strings. latest picks the most recent past record for unit 101, and date formats a
 * record's timestamp in the default locale and zone, as the screen is checked against. The
 * assistance test also counts the portal's Assistance records and checks that a tap made as the
 * screen is left leaves MainActivity current.
 */
package com.veldevan.aftermarket.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.Shell;
import com.veldevan.aftermarket.app.aca.ACAContactsFragment;
import com.veldevan.aftermarket.app.aca.ACADashboardFragment;
import com.veldevan.aftermarket.app.restrata.RestrataLeasingUpcomingFragment;
import com.veldevan.aftermarket.models.NavigationObject;
import com.veldevan.stubs.StubServers;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 37 (vehicle health, also after picking another vehicle), 65 (ACA assistance, also when the screen is left before it answers) and 70 (leasing: next service) for driver's first vehicle. */
@RunWith(RobolectricTestRunner.class)
public class VehicleScreensTest {

    /** The latest item of a collection of the stub's data for vehicle 101 with the given key at or before now. */
    private static JsonObject latest(String collection, String dateKey) throws Exception {
        // Returns null when no record matches. Every record in the collection must carry dateKey,
        // because it is parsed before any filter runs.
        JsonObject found = null;
        for (JsonElement e : StubServers.portalData(collection)) {
            JsonObject o = e.getAsJsonObject();
            Instant at = Instant.parse(o.get(dateKey).getAsString());
            // The later check is strict, so ties keep the first record. Example: records at 10:00
            // and 12:00 before now and one at 15:00 after now give the 12:00 record.
            if (o.has("PolicyVehicleUnitId") && o.get("PolicyVehicleUnitId").getAsInt() == 101 && at.isBefore(Instant.now())
                    && (!collection.equals("Notifications") || o.has("NotificationTypeName"))
                    && (found == null || at.isAfter(Instant.parse(found.get(dateKey).getAsString()))))
                found = o;
        }
        return found;
    }

    /**
     * Formats in the system default zone and locale, so that the expected text matches whatever
     * the screen formats under those same defaults.
     */
    private static String date(JsonObject o, String key, String pattern) {
        return DateTimeFormatter.ofPattern(pattern, Locale.getDefault()).withZone(ZoneId.systemDefault()).format(Instant.parse(o.get(key).getAsString()));
    }

    @Test
    public void vehicleHealthShowsTheUnitsPlugState() throws Exception {
        Shell shell = new Shell();
        ScoreScreensTest.open(shell, VehicleHealthFragment.class);
        // The stub's latest past plug event has to be PluggedIn for the expected text to be the
        // online message.
        JsonObject plug = latest("Notifications", "NotificationDate");
        assertEquals("PluggedIn", plug.get("NotificationTypeName").getAsString());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.vh_device_online, date(plug, "NotificationDate", "dd MMM yyyy")),
                ((TextView) shell.current().findViewById(R.id.pluggedText)).getText().toString());
    }

    @Test
    public void vehicleHealthFollowsTheVehiclePicked() throws Exception {
        Shell shell = new Shell();
        ScoreScreensTest.open(shell, VehicleHealthFragment.class);
        // The City car is picked from the right-hand drawer while the vehicle health screen is
        // open, and the settle lets the screen reload.
        shell.command("drawer right");
        shell.command("tap City car (GB-456-LM)");
        shell.settle(2000);
        // the stub holds no plug events for City car's unit
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.vh_device_online, "NIL"),
                ((TextView) shell.current().findViewById(R.id.pluggedText)).getText().toString());
    }

    @Test
    public void assistanceReopensItsSession() throws Exception {
        Shell shell = new Shell();
        ScoreScreensTest.open(shell, ACAContactsFragment.class);
        shell.command("tap iv_support_phone");
        // Holds the URL of the first session, which the second tap has to load again.
        String first = shadowOf((WebView) shell.current().findViewById(R.id.webview)).getLastLoadedUrl();
        shell.command("back");
        shell.command("tap iv_support_phone");
        assertEquals("ACAWebViewActivity", shell.current().getClass().getSimpleName());
        assertEquals(first, shadowOf((WebView) shell.current().findViewById(R.id.webview)).getLastLoadedUrl());
        // A single Assistance record means the portal was asked for a session only once across
        // both taps.
        assertEquals(1, StubServers.portalData("Assistance").size());

        // the dashboard picked in the side menu and support tapped at once: the portal answers after the screen is left
        shell.command("back");
        shell.command("drawer left");
        ListView menu = shell.menuList();
        // The dashboard is found by its itemClass rather than its position, and every matching
        // item is clicked.
        for (int i = 0; i < menu.getCount(); i++)
            if (((NavigationObject) menu.getAdapter().getItem(i)).itemClass == ACADashboardFragment.class)
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, menu.getAdapter().getItemId(i));
        // Clicked with no settle in between, so the portal's answer comes after the screen is
        // left; the settle that follows lets it arrive.
        shell.current().findViewById(R.id.iv_support_phone).performClick();
        shell.settle(3000);
        assertEquals("MainActivity", shell.current().getClass().getSimpleName());
    }

    @Test
    public void leasingShowsTheNextServiceDue() throws Exception {
        Shell shell = new Shell();
        ScoreScreensTest.open(shell, RestrataLeasingUpcomingFragment.class);
        // The expected date is the NextServiceDate of the latest service before now, written as
        // day/month/year.
        assertEquals(date(latest("RestrataServices", "ServiceDate"), "NextServiceDate", "dd/MM/yyyy"),
                ((TextView) shell.current().findViewById(R.id.date)).getText().toString());
    }
}
