/*
 * Robolectric tests that open single screens in a Shell backed by the stub servers and check what
 * they show against values recomputed from the stub's portal data. Expected numbers are filtered
 * to vehicle 101 via "PolicyVehicleUnitId", or drawn from ScoreScreensTest's trips helper, which
 * also supplies open and await. Calls to other apps are checked in the text that Shell.command
 * returns after a tap or menu choice. Each test builds its own Shell.
 */
package com.veldevan.aftermarket.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.Shell;
import com.veldevan.aftermarket.app.aca.ACAContactsFragment;
import com.veldevan.aftermarket.app.aca.ACADashboardFragment;
import com.veldevan.aftermarket.app.heritage.HeritageRegistrationDetailsFragment;
import com.veldevan.aftermarket.app.heritage.HeritageTrialSummaryFragment;
import com.veldevan.aftermarket.app.restrata.RestrataFinanceFragment;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.stubs.StubServers;

import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * ACA, Heritage, Restrata and emergency screens for driver's first vehicle (101): jobs 63 (ACA dashboard), 65 (ACA
 * contacts: "Call" opens the phone's dialer), 66 (trial summary), 67 (registration details), 69 (Restrata finance and
 * payment history), 71 (eCall/bCall), 72 (emergency link and claim).
 */
@RunWith(RobolectricTestRunner.class)
public class AcaAndHeritageTest {

    /**
     * Reads the shown text of a view on the current screen; an id absent there makes findViewById
     * return null and getText throw a NullPointerException.
     */
    private static String text(Shell shell, int id) {
        return ((TextView) shell.current().findViewById(id)).getText().toString();
    }

    /** Vehicle 101's items of a collection of the stub's data. */
    private static Iterable<JsonObject> of101(String collection) throws Exception {
        java.util.List<JsonObject> out = new java.util.ArrayList<>();
        // An item lacking "PolicyVehicleUnitId" makes get return null, so the loop throws rather
        // than skipping it.
        for (JsonElement e : StubServers.portalData(collection))
            if (e.getAsJsonObject().get("PolicyVehicleUnitId").getAsInt() == 101) out.add(e.getAsJsonObject());
        return out;
    }

    /**
     * The field must hold an ISO-8601 instant such as one ending in Z, or Instant.parse throws.
     */
    private static Instant time(JsonObject o, String key) {
        return Instant.parse(o.get(key).getAsString());
    }

    @Test
    public void acaDashboardShowsTheCashbackAndWhereTheCarIs() throws Exception {
        Shell shell = new Shell();
        ScoreScreensTest.open(shell, ACADashboardFragment.class);
        // The address and the map image arrive after the screen opens, so the test polls until
        // both are present before asserting.
        ScoreScreensTest.await(shell, () -> text(shell, R.id.addressTextView).length() > 0
                && ((ImageView) shell.current().findViewById(R.id.map)).getDrawable() != null);
        JsonObject cashback = null, trip = null;
        // Keeps the latest cashback that has already started: with start dates last month,
        // yesterday and next week, yesterday's wins. If none has started, cashback stays null and
        // the assertions below throw.
        for (JsonObject c : of101("Cashbacks"))
            if (!time(c, "StartDate").isAfter(Instant.now()) && (cashback == null || time(c, "StartDate").isAfter(time(cashback, "StartDate"))))
                cashback = c;
        // The dashboard's address is the end of the trip with the latest start time.
        for (JsonObject t : ScoreScreensTest.trips())
            if (trip == null || time(t, "StartLocalTimestamp").isAfter(time(trip, "StartLocalTimestamp")))
                trip = t;
        Context app = RuntimeEnvironment.getApplication();
        // cashback_text is a format string that takes the cashback as an integer, so the expected
        // text is built the same way.
        assertEquals(app.getString(R.string.cashback_text, cashback.get("Cashback").getAsInt()), text(shell, R.id.text_cashback));
        assertEquals(cashback.get("Message").getAsString(), text(shell, R.id.cashback_descriptionTextView));
        assertEquals(trip.get("EndLocation").getAsString(), text(shell, R.id.addressTextView));
        assertNotNull(((ImageView) shell.current().findViewById(R.id.map)).getDrawable());
    }

    @Test
    public void trialSummaryShowsTheVehiclesDriving() throws Exception {
        Shell shell = new Shell();
        ScoreScreensTest.open(shell, HeritageTrialSummaryFragment.class);
        int trips = 0;
        double km = 0;
        for (JsonObject t : ScoreScreensTest.trips()) {
            trips++;
            km += t.get("Distance").getAsDouble();
        }
        assertEquals(String.valueOf(trips), text(shell, R.id.tripsValue_textView));
        // Rounds to two decimals and keeps Java's double printing: 12.345 km gives round(1234.5) =
        // 1235, so "12.35", and 12 km gives "12.0".
        assertEquals(String.valueOf(Math.round(km * 100) / 100.0), text(shell, R.id.distanceValue_textView));
    }

    @Test
    public void registrationDetailsShowWhatTheUserRegistered() throws Exception {
        Shell shell = new Shell();
        ScoreScreensTest.open(shell, HeritageRegistrationDetailsFragment.class);
        // The registration compared against is the first user's in the stub's "Users" collection.
        JsonObject registration = StubServers.portalData("Users").get(0).getAsJsonObject().getAsJsonObject("Registration");
        assertEquals(registration.get("FirstName").getAsString(), text(shell, R.id.firstName_textView));
        assertEquals(registration.get("IdNumber").getAsString(), text(shell, R.id.idNumber_textView));
        assertEquals(registration.get("Broker").getAsString(), text(shell, R.id.broker_textView));
    }

    @Test
    public void financeShowsWhatIsPaidAndEachPayment() throws Exception {
        Shell shell = new Shell();
        ScoreScreensTest.open(shell, RestrataFinanceFragment.class);
        int paid = 0, payments = 0;
        for (JsonObject p : of101("RestrataPayments")) {
            payments++;
            // Only payments dated before now count as paid, while every payment is counted for the
            // history: three payments of 100 with one still to come give paid 200 and payments 3.
            if (time(p, "PaymentDateTime").isBefore(Instant.now())) paid += p.get("PaymentAmount").getAsInt();
        }
        assertEquals(String.valueOf(paid), text(shell, R.id.paidAmount));

        shell.command("swipe paidAmount up"); // the history button below the fold
        shell.command("tap historyButton");
        // The history opens as its own activity, identified by class name only.
        assertEquals("RestrataPaymentHistoryActivity", shell.current().getClass().getSimpleName());
        // The history list has one row per payment, future ones included.
        assertEquals(payments, ((RecyclerView) shell.current().findViewById(R.id.recyclerView)).getAdapter().getItemCount());
    }

    @Test
    public void emergencyCallDialsTheEmergencyNumber() throws Exception {
        Shell shell = new Shell();
        ScoreScreensTest.open(shell, EmergencyCallFragment.class);
        String screen = shell.command("tap emergency_call_layout");
        // The trailing newline makes the number match exactly, so a longer number that starts the
        // same way fails.
        assertTrue(screen, screen.contains("sent android.intent.action.CALL tel:0800 555 0100\n"));
    }

    @Test
    public void acaContactsCallOpensTheDialerWithTheAdvisorsNumber() throws Exception {
        Shell shell = new Shell();
        ScoreScreensTest.open(shell, ACAContactsFragment.class);
        String screen = shell.command("tap tv_advisor_phone");
        // startsWith also requires the phone app to be the first thing the command reports.
        assertTrue(screen, screen.startsWith("== Phone (another app)\n  sent android.intent.action.DIAL tel:+330 00 00 00 03\n"));
    }

    @Test
    public void emergencyLinkOpensTheConfiguredPageAndClaimWritesToTheClaimsAddress() throws Exception {
        Shell shell = new Shell();
        ScoreScreensTest.open(shell, EmergencyLinkFragment.class);
        // The expected link and claim address come from the app's configuration, so the test
        // follows whatever it holds.
        ConfigurationHelper config = ConfigurationHelper.getInstance(RuntimeEnvironment.getApplication());
        String screen = shell.command("tap emergencyImage");
        assertTrue(screen, screen.contains("sent android.intent.action.VIEW " + config.getEmergencyLink() + "\n"));
        // The claim is reached through the menu entry's label, not a view id.
        screen = shell.command("menu Report a claim");
        assertTrue(screen, screen.contains("sent android.intent.action.SENDTO mailto:" + config.getClaimEmail() + "\n"));
    }
}
