/*
 * Checks the dashboards, logbooks, trip details and score charts against values recomputed from
 * the portal stub's trips for vehicle 101, which ScoreScreensTest.trips() returns. Small helpers
 * pick trips by start instant (since, daysAgo, yesterday), total their durations and weight their
 * scores by distance, while cell searches a view tree for a labelled summary value. Each test
 * opens its screen through a new Shell, drives it with shell commands, and uses
 * ScoreScreensTest.await to wait for the app's loads to finish before it compares.
 */
package com.veldevan.aftermarket.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.maps.model.SnappedPoint;
import com.sun.net.httpserver.HttpsServer;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.Shell;
import com.veldevan.aftermarket.app.dashboard.DashboardFragment2;
import com.veldevan.stubs.StubServers;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.MapsHost;

/**
 * Dashboards and trips on driver's first vehicle (101): jobs 15 (dashboard), 16 (dashboard 2), 17 (logbook by day),
 * 18 (trip details), 21 (logbook 2 and its history), 23 (score II).
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardsAndTripsTest {

    /**
     * Instant.parse takes only the ISO-8601 instant form with an offset, such as a trailing Z, and
     * throws DateTimeParseException on any other text.
     */
    private static Instant start(JsonObject trip) {
        return Instant.parse(trip.get("StartLocalTimestamp").getAsString());
    }

    /** Vehicle 101's trips that started at or after this instant. */
    private static List<JsonObject> since(Instant from) throws Exception {
        // The check is !isBefore, so a trip that starts exactly at from is kept.
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject t : ScoreScreensTest.trips())
            if (!start(t).isBefore(from)) out.add(t);
        return out;
    }

    private static Instant daysAgo(int days) {
        // Local midnight in the system zone, days days before today: daysAgo(0) is the start of
        // today, and daysAgo(6) with today makes seven calendar days.
        return LocalDate.now().minusDays(days).atStartOfDay(ZoneId.systemDefault()).toInstant();
    }

    private static int seconds(List<JsonObject> trips) {
        // Trip lengths in seconds: a trip of 12 min 30 s adds 750. An empty list gives 0.
        int s = 0;
        for (JsonObject t : trips)
            s += t.get("DurationMinutes").getAsInt() * 60 + t.get("DurationSeconds").getAsInt();
        return s;
    }

    /** The score the portal gives these trips: their scores weighted by distance. */
    private static double score(List<JsonObject> trips) {
        // Example: 10 km scoring 80 and 30 km scoring 90 give (800 + 2700) / 40 = 87.5, then ×10,
        // rounded and ÷10, keeping one decimal. For an empty list the result is 0/0 = NaN, which
        // Math.round turns into 0.
        double km = 0, weighted = 0;
        for (JsonObject t : trips) {
            km += t.get("Distance").getAsDouble();
            weighted += t.get("Distance").getAsDouble() * t.getAsJsonObject("Score").get("Score").getAsDouble();
        }
        return Math.round(weighted / km * 10) / 10.0;
    }

    /** The value of the dashboard's summary cell with this label. */
    private static String cell(View root, int label) {
        // findViewById also searches below root, so the label compared here is the first one
        // anywhere under root. If it does not match, the children are searched in order, the first
        // hit wins, and null means no cell matched.
        String wanted = RuntimeEnvironment.getApplication().getString(label);
        TextView l = root.findViewById(R.id.label);
        if (l != null && wanted.equals(l.getText().toString()) && root.findViewById(R.id.text) != null)
            return ((TextView) root.findViewById(R.id.text)).getText().toString();
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                String found = cell(((ViewGroup) root).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    private static void assertLastWeeksSummary(View dashboard) throws Exception {
        // Seven days, today and the six before it, from local midnight. Example: 3725 s shows as
        // "01:02", meaning hours and minutes, with seconds dropped.
        List<JsonObject> week = since(daysAgo(6));
        int s = seconds(week);
        assertEquals(String.valueOf(week.size()), cell(dashboard, R.string.label_summary_trips));
        assertEquals(String.format("%02d:%02d", s / 3600, s / 60 % 60), cell(dashboard, R.string.label_summary_time));
    }

    @Test
    public void dashboardShowsTheSelectedVehiclesLastWeek() throws Exception {
        assertLastWeeksSummary(ScoreScreensTest.open(new Shell(), DashboardFragment.class).requireView());
    }

    @Test
    public void dashboard2ShowsTheSelectedVehiclesLastWeek() throws Exception {
        Shell shell = new Shell();
        View view = ScoreScreensTest.open(shell, DashboardFragment2.class).requireView();
        // Dashboard 2 shows "-" in the trips cell until its summary arrives, so the test waits for
        // any other value before comparing.
        ScoreScreensTest.await(shell, () -> !"-".equals(cell(view, R.string.label_summary_trips)));
        assertLastWeeksSummary(view);
    }

    /** Opens the logbook on yesterday; returns its list once the trips are there. */
    private static ListView yesterdaysTrips(Shell shell) throws Exception {
        View view = ScoreScreensTest.open(shell, TripFragment.class).requireView();
        // The logbook moves to yesterday, and the wait lasts until the adapter holds at least one
        // row.
        shell.command("tap previous_date");
        ListView list = view.findViewById(android.R.id.list);
        ScoreScreensTest.await(shell, () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return list;
    }

    /** Vehicle 101's trips of yesterday, the latest first (as the portal lists them). */
    private static List<JsonObject> yesterday() throws Exception {
        List<JsonObject> out = new ArrayList<>();
        // From yesterday's local midnight up to, but not including, today's.
        for (JsonObject t : since(daysAgo(1)))
            if (start(t).isBefore(daysAgo(0))) out.add(t);
        // Sorted by start in descending order, so that index i matches list row i.
        out.sort((a, b) -> start(b).compareTo(start(a)));
        return out;
    }

    @Test
    public void logbookListsTheDaysTripsWithTheirMaps() throws Exception {
        Shell shell = new Shell();
        ListView list = yesterdaysTrips(shell);
        // Gives the row maps time to load before their drawables are checked.
        shell.settle(2000);
        List<JsonObject> trips = yesterday();
        assertEquals(trips.size(), list.getAdapter().getCount());
        // Only rows that have views are checked, while the row count above covers the whole
        // adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            assertEquals(trips.get(i).get("StartLocation").getAsString(), ((TextView) row.findViewById(R.id.startAddress)).getText().toString());
            assertNotNull(((ImageView) row.findViewById(R.id.map)).getDrawable());
        }
    }

    @Test
    public void logbookShowsTheVehiclePickedWhileADayIsLoading() throws Exception {
        // The portal stub's server, used to put a handler in place partway through the test.
        HttpsServer portal = StubServers.portal().server();
        Shell shell = new Shell();
        ScoreScreensTest.open(shell, TripFragment.class);
        shell.command("drawer right");
        shell.command("tap City car (GB-456-LM)"); // the first pick opens the logbook anew
        shell.settle(2000);
        View view = ((FragmentActivity) shell.current()).getSupportFragmentManager().findFragmentById(R.id.content_frame).requireView();
        // City car's trips of yesterday (none) reach the app only once Family car is picked
        CountDownLatch asked = new CountDownLatch(1), picked = new CountDownLatch(1);
        // Handles one Trips request: it signals asked, holds its reply until picked is released
        // (20 s at most), removes itself, and answers with an empty Data list.
        portal.createContext("/v1/api/Trips", exchange -> {
            asked.countDown();
            try { picked.await(20, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            portal.removeContext("/v1/api/Trips");
            byte[] none = "{\"Data\":[]}".getBytes();
            exchange.sendResponseHeaders(200, none.length);
            exchange.getResponseBody().write(none);
            exchange.close();
        });
        // City car's day request is now waiting in the handler. Family car is picked while it
        // waits, and only then is City car's empty answer let through. The list must end with
        // Family car's trips for yesterday, not the late empty one.
        shell.command("tap previous_date");
        asked.await(10, TimeUnit.SECONDS);
        shell.command("drawer right");
        shell.command("tap Family car (FG-123-HK)");
        picked.countDown();
        ListView list = view.findViewById(android.R.id.list);
        ScoreScreensTest.await(shell, () -> list.getCount() > 0);
        assertEquals(yesterday().size(), list.getCount());
    }

    @Test
    public void tripDetailsCountTheEventsAndSnapTheRouteToRoads() throws Exception {
        Shell shell = new Shell();
        yesterdaysTrips(shell);
        shell.command("tap map");
        TripDetailsActivity details = (TripDetailsActivity) shell.current();
        // Index 0 is the latest trip, which is the first row, the one "tap map" opens.
        JsonObject trip = yesterday().get(0);
        // Counts events whose E is 55 and compares the count with the value in the braking cell.
        int braking = 0;
        for (JsonElement e : trip.getAsJsonArray("TripEvent"))
            if (e.getAsJsonObject().get("E").getAsInt() == 55) braking++;
        assertEquals(String.valueOf(braking), ((TextView) details.findViewById(R.id.breakingValueTextView)).getText().toString());

        shell.command("tap snapToRoadsSwitch");
        // After snapping, each trip position must come back as one snapped point with a placeId.
        ScoreScreensTest.await(shell, () -> details.mSnappedPoints != null);
        int positions = trip.getAsJsonArray("TotalPositions").size();
        assertEquals(positions, details.mSnappedPoints.size());
        for (SnappedPoint p : details.mSnappedPoints)
            assertNotNull(p.placeId);
        // The most recent map made is the details screen's map. Its route must be one polyline
        // with a point for each position.
        List<MapsHost.HostMap> maps = MapsHost.maps();
        List<MapsHost.Shape> lines = maps.get(maps.size() - 1).polylines();
        assertEquals(1, lines.size());
        assertEquals(positions, lines.get(0).points().size());
    }

    @Test
    public void tripDetailsPageButtonCoversNoCell() throws Exception {
        Shell shell = new Shell();
        yesterdaysTrips(shell);
        shell.command("tap map");
        // The page button must have a visible area, and it must not overlap the max-speed cell,
        // which is the parent of the max-speed value text.
        Rect button = new Rect(), maxSpeed = new Rect();
        assertTrue(shell.current().findViewById(R.id.right_button).getGlobalVisibleRect(button));
        ((View) shell.current().findViewById(R.id.maxSpeedValueTextView).getParent()).getGlobalVisibleRect(maxSpeed);
        assertFalse(Rect.intersects(button, maxSpeed));
    }

    @Test
    public void logbook2TotalsTheTabsDaysAndItsHistoryScoresEachDay() throws Exception {
        Shell shell = new Shell();
        View view = ScoreScreensTest.open(shell, Logbook2Fragment.class).requireView();
        shell.command("tap days_30");
        // since(daysAgo(30)) covers today and the 30 days before it. Their summed distance,
        // formatted with the screen's own format string, is the text the test waits for.
        List<JsonObject> month = since(daysAgo(30));
        double km = 0;
        for (JsonObject t : month)
            km += t.get("Distance").getAsDouble();
        TextView total = view.findViewById(R.id.tv_total_distance);
        String expected = String.format(RuntimeEnvironment.getApplication().getString(R.string.logbook_2_format_distance), km);
        ScoreScreensTest.await(shell, () -> expected.equals(total.getText().toString()));
        assertEquals(expected, total.getText().toString());

        // The footer opens the history chart. It waits until the last of its points has a score
        // above 0, expects 7 points, and compares point 6 with yesterday's distance-weighted
        // score.
        shell.command("tap list_footer");
        ChartView chart = (ChartView) ((ViewGroup) shell.current().findViewById(R.id.layout_chart)).getChildAt(0);
        ScoreScreensTest.await(shell, () -> !chart.mData.isEmpty() && chart.mData.get(chart.mData.size() - 1).Score > 0);
        assertEquals(7, chart.mData.size());
        List<JsonObject> trips = yesterday();
        assertEquals(score(trips), chart.mData.get(6).Score, 0.01);
    }

    @Test
    public void scoreIIChartsEachPastMonthsScore() throws Exception {
        Shell shell = new Shell();
        ScoreScreensTest.open(shell, ScoreSwitchFragment.class);
        shell.command("tap segmented_2");
        ChartView chart = (ChartView) ((ViewGroup) shell.current().findViewById(R.id.chart_layout)).getChildAt(0);
        ScoreScreensTest.await(shell, () -> !chart.mData.isEmpty());
        // the months of the past year before this one, with their trips
        LocalDate month = LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1);
        Map<LocalDate, List<JsonObject>> months = new TreeMap<>();
        for (JsonObject t : ScoreScreensTest.trips()) {
            LocalDate m = start(t).atZone(ZoneOffset.UTC).toLocalDate().withDayOfMonth(1);
            if (m.isBefore(month) && !m.isBefore(month.minusYears(1)))
                months.computeIfAbsent(m, k -> new ArrayList<>()).add(t);
        }
        assertEquals(months.size(), chart.mData.size());
        int i = 0;
        for (List<JsonObject> trips : months.values())
            assertEquals(score(trips), chart.mData.get(i++).Score, 0.01);
    }
}
