/*
 * Signs in as driver through the Shell, opens one side-menu screen and checks what it shows
 * against the portal stub's data for the first vehicle. Each test builds a fresh Shell through
 * open, which starts signed out, signs in, dismisses the post-sign-in dialog and returns the
 * opened fragment. Screens that load from the portal are polled with await, which advances app
 * time until a condition holds. Expected numbers are computed from the stub's trips for vehicle
 * 101, as the trips helper collects them. On the pager screen, shownPage finds the visible score
 * page by its position.
 */
package com.veldevan.aftermarket.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.Shell;
import com.veldevan.aftermarket.app.aca.ACADashboardFragment;
import com.veldevan.aftermarket.app.aca.ACAScoreFragment;
import com.veldevan.aftermarket.app.aca.ACAVehicleDetailsFragment;
import com.veldevan.aftermarket.models.Event;
import com.veldevan.stubs.StubServers;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 22 (driver rating), 24 (prevention), 25 (driving exceptions), 64 (ACA score, vehicle rename), 68 (loyalty points) on driver's first vehicle. */
@RunWith(RobolectricTestRunner.class)
public class ScoreScreensTest {

    /** Signs in as driver and opens the side-menu entry of this screen class; returns what it shows. */
    static Fragment open(Shell shell, Class<?> screen) throws Exception {
        shell.startSignedOut();
        shell.signIn("driver", "drive2026");
        shell.command("tap Allow"); // the battery-optimisation dialog after sign-in
        // Callers call requireView on the result, which throws if the fragment has no view yet, so
        // the screen must be laid out by the time openScreen returns.
        return shell.openScreen(screen);
    }

    /** Runs the app until the screen shows what the portal answered (or 20 s of app time). */
    static void await(Shell shell, java.util.function.BooleanSupplier shown) throws Exception {
        // At most 40 rounds of 500 ms settling, 20 s of app time, stopping as soon as the
        // condition holds; running out does not fail here, so the caller's assertions report it.
        for (int i = 0; i < 40 && !shown.getAsBoolean(); i++)
            shell.settle(500);
    }

    /** Vehicle 101's trips in the stub's data. */
    static Iterable<JsonObject> trips() throws Exception {
        java.util.List<JsonObject> out = new java.util.ArrayList<>();
        // Only trips whose PolicyVehicleUnitId is 101 are kept; every element must be a JSON
        // object carrying that field as a number.
        for (JsonElement e : StubServers.portalData("Trips"))
            if (e.getAsJsonObject().get("PolicyVehicleUnitId").getAsInt() == 101) out.add(e.getAsJsonObject());
        return out;
    }

    @Test
    public void driverRatingShowsTheMonthsDrivingTime() throws Exception {
        View view = open(new Shell(), DriverRatingFragment.class).requireView();
        // Midnight UTC on the first of the current month; a trip starting exactly then still
        // counts, since only starts before it are skipped.
        Instant month = LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1).atStartOfDay().toInstant(ZoneOffset.UTC);
        long seconds = 0;
        for (JsonObject t : trips())
            if (!Instant.parse(t.get("StartLocalTimestamp").getAsString()).isBefore(month))
                seconds += t.get("DurationMinutes").getAsLong() * 60 + t.get("DurationSeconds").getAsLong();
        // Hours are the whole seconds divided by 3600, and minutes are seconds / 60 modulo 60; for
        // example 5430 s gives 1 h and 90 % 60 = 30 min.
        assertEquals(String.format(RuntimeEnvironment.getApplication().getString(R.string.score_format_duration), seconds / 3600, seconds / 60 % 60),
                ((TextView) view.findViewById(R.id.text_duration)).getText().toString());
    }

    /** The score page the pager shows. */
    static View shownPage(ViewPager pager) {
        // The pager keeps neighbouring pages as children too; the shown one is the child whose
        // left edge equals the pager's scroll offset, and null comes back before any child lines
        // up.
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        return null;
    }

    @Test
    public void driverRatingsNeedleTurnsOverAGaugeToEachVehiclesScoreAndTheDatesShowWhole() throws Exception {
        Shell shell = new Shell();
        ViewPager pager = open(shell, DriverRatingFragment.class).requireView().findViewById(R.id.pager);
        // The null check covers the first passes before the pager has laid out a page; the first
        // vehicle's score is 88.
        await(shell, () -> shownPage(pager) != null && ((TextView) shownPage(pager).findViewById(R.id.score_textView)).getText().toString().equals("88"));
        ImageView needle = shownPage(pager).findViewById(R.id.needle_imageView);
        assertNotNull(needle.getDrawable());
        assertNotNull(((ViewGroup) shownPage(pager).findViewById(R.id.speedometerView)).getChildAt(0).getBackground());
        TextView dates = shownPage(pager).findViewById(R.id.score_text);
        android.graphics.Rect shown = new android.graphics.Rect();
        // The dates count as whole only if some part is visible and the visible height equals the
        // view's full height, so clipping at top or bottom fails.
        assertTrue(dates.getText().toString(), dates.getGlobalVisibleRect(shown) && shown.height() == dates.getHeight());
        // The first vehicle's needle angle, kept to compare after the second vehicle's score of 95
        // is shown.
        float family = needle.getRotation();
        shell.command("drawer right");
        shell.command("tap City car (GB-456-LM)");
        await(shell, () -> ((TextView) shownPage(pager).findViewById(R.id.score_textView)).getText().toString().equals("95"));
        // The needle must have turned by more than 10 degrees for the new score.
        assertTrue(Math.abs(((ImageView) shownPage(pager).findViewById(R.id.needle_imageView)).getRotation() - family) > 10);
    }

    @Test
    public void preventionShowsAGaugeForEachKindOfEventAndTheRatingsTexts() throws Exception {
        ViewGroup list = open(new Shell(), FeedbackFragment.class).requireView().findViewById(R.id.feedback_layout);
        int gauges = 0, ratings = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            String title = ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString();
            // The five event kinds each need a drawn gauge image; rows are matched by title, so
            // other rows are ignored.
            if (Arrays.asList("Speeding", "Harsh acceleration", "Harsh braking", "Harsh cornering", "Idling").contains(title)) {
                assertNotNull(title, ((ImageView) list.getChildAt(i).findViewById(R.id.image)).getDrawable());
                gauges++;
            }
            if (Arrays.asList("Driving style", "Vehicle usage", "Main driving period").contains(title)) {
                assertTrue(title, ((TextView) list.getChildAt(i).findViewById(R.id.body)).getText().length() > 0);
                ratings++;
            }
        }
        // Exact counts: a missing or duplicated gauge or rating row fails here.
        assertEquals(5, gauges);
        assertEquals(3, ratings);
    }

    @Test
    public void preventionsLastRangeIsReachedOnAPhoneWidthScreen() throws Exception {
        Shell shell = new Shell();
        View view = open(shell, FeedbackFragment.class).requireView();
        ((HorizontalScrollView) view.findViewById(R.id.segmented_control).getParent()).fullScroll(View.FOCUS_RIGHT); // a swipe
        shell.settle(500);
        // Child 4 is the fifth and last range button, the one labelled 12 months tapped below.
        RadioButton year = (RadioButton) ((ViewGroup) view.findViewById(R.id.segmented_control)).getChildAt(4);
        android.graphics.Rect shown = new android.graphics.Rect();
        // Fully reachable means the visible width equals the button's whole width after the
        // scroll.
        assertTrue(year.getGlobalVisibleRect(shown) && shown.width() == year.getWidth());
        shell.command("tap 12 months");
        assertTrue(year.isChecked());
    }

    @Test
    public void drivingExceptionsListTheNewestFirst() throws Exception {
        Shell shell = new Shell();
        ListView list = open(shell, TeenSafetyFragment.class).requireView().findViewById(android.R.id.list);
        // Waits for more than two adapter items, so the list has loaded from the portal.
        await(shell, () -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        java.util.List<Event> shown = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) instanceof Event) shown.add((Event) list.getAdapter().getItem(i));
        assertTrue(shown.size() > 1);
        for (int i = 1; i < shown.size(); i++)
            assertFalse(shown.get(i).LocalTimestamp.isAfter(shown.get(i - 1).LocalTimestamp));
    }

    @Test
    public void acaScoreShowsDrivingPeriodFeedbackAndRatings() throws Exception {
        Shell shell = new Shell();
        open(shell, ACAScoreFragment.class);
        await(shell, () -> ((TextView) shell.current().findViewById(R.id.driving_feedback_value_textView)).getText().length() > 0);
        View view = shell.current().findViewById(R.id.content_frame);
        String period = ((TextView) view.findViewById(R.id.main_driving_period_value_textView)).getText().toString();
        // The period must be one of these three labels.
        assertTrue(period, Arrays.asList("Off-peak", "Peak", "Night").contains(period));
        assertTrue(((TextView) view.findViewById(R.id.driving_feedback_value_textView)).getText().toString().contains(" km"));
        assertTrue(((RatingBar) view.findViewById(R.id.driving_style_ratingBar)).getRating() > 0);
        assertTrue(((RatingBar) view.findViewById(R.id.vehicle_usage_ratingBar)).getRating() > 0);
    }

    @Test
    public void acaRenameAnsweredAfterAnotherVehicleIsPickedKeepsThatVehiclesName() throws Exception {
        Shell shell = new Shell();
        open(shell, ACAVehicleDetailsFragment.class);
        shell.command("type editText Family car 2");
        shell.command("drawer right");
        // The save button is looked up through another package's R class.
        shell.current().findViewById(com.veldevan.surabraJac.R.id.save_button).performClick();
        Thread.sleep(1000); // the portal answers the save before the pick of the second vehicle below is handled
        ListView vehicles = shell.current().findViewById(R.id.vehicles_frame).findViewById(android.R.id.list);
        // Picks the row at position 2 of the vehicle list after the save has been answered.
        vehicles.performItemClick(vehicles.getChildAt(2), 2, vehicles.getItemIdAtPosition(2));
        shell.settle(3000);
        shell.openScreen(ACADashboardFragment.class);
        // The dashboard shows the vehicle picked second under its own name, not the name typed for
        // the first vehicle.
        assertEquals("City car (GB-456-LM)", ((TextView) shell.current().findViewById(R.id.text_vehicle)).getText().toString());
    }

    @Test
    public void loyaltyPointsAreEarnedPerKilometre() throws Exception {
        View view = open(new Shell(), LoyaltyPointsFragment.class).requireView();
        double km = 0;
        for (JsonObject t : trips())
            km += t.get("Distance").getAsDouble();
        // The kilometres are rounded to two decimals before flooring; for example 123.996 becomes
        // 12400 / 100.0 = 124.0 and so 124 points, where flooring alone would give 123.
        assertEquals(String.valueOf((int) Math.floor(Math.round(km * 100) / 100.0)), ((TextView) view.findViewById(R.id.loyalty_points_count)).getText().toString());
    }
}
