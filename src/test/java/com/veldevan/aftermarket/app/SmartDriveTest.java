package com.veldevan.aftermarket.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.google.gson.JsonElement;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.Shell;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.aftermarket.utils.SmartDriveHelper;
import com.veldevan.mhub.app.RecordTripService;
import com.veldevan.mhub.app.SCPSmartDriveManager;
import com.veldevan.stubs.StubServers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 19 reached as driver (his phone unit); job 50: driving starts a trip by itself and standing ends it, and its gate:
 * after the trial, a start leaves trip recording off; in beacon mode, the car's beacon (and job 47's missing asset).
 */
@RunWith(RobolectricTestRunner.class)
public class SmartDriveTest {

    @Test
    public void driversPhoneUnitHasTheSmartDriveLogbook() throws Exception {
        Shell shell = new Shell();
        ScoreScreensTest.open(shell, DashboardFragment.class);
        ListView vehicles = ((ListFragment) ((FragmentActivity) shell.current()).getSupportFragmentManager().findFragmentById(R.id.vehicles_frame)).getListView();
        for (int i = 0; i < vehicles.getAdapter().getCount(); i++) {
            View row = vehicles.getAdapter().getView(i, null, vehicles);
            if (text(row).contains("Weekend car"))
                vehicles.performItemClick(row, i, vehicles.getAdapter().getItemId(i));
        }
        shell.settle(2000);
        shell.command("menu Trips");
        assertEquals(TripSwitchFragment.class, ((FragmentActivity) shell.current()).getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
    }

    @Test
    public void drivingStartsATripThatEndsWhenThePhoneStands() throws Exception {
        Shell shell = new Shell();
        shell.startSignedOut();
        shell.signIn("driver", "drive2026");
        shell.command("tap Allow"); // the battery-optimisation dialog after sign-in
        shell.command("swipe layout_summary up"); // the dashboard's shortcuts below the fold
        shell.command("tap locationButton"); // the Location screen asks for the location permission
        shell.command("drawer right");
        shell.command("tap Weekend car (HJ-789-NP)");
        shell.command("drive");
        SCPSmartDriveManager manager = SCPSmartDriveManager.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(manager.activeTripInProgress());

        // the phone stands: once it is seen still, the trip ends after the stop time (5 min); the dashboard offers to send it
        shell.settle(15000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        shell.settle(1000);
        assertFalse(manager.activeTripInProgress());
        shell.command("menu Dashboard");
        shell.command("swipe layout_summary up"); // the unsent trips below the fold
        shell.command("swipe layout_summary up");
        shell.command("tap send_trips_button");
        shell.settle(2000);
        assertEquals("SOFT-0103", StubServers.portalData("TripBatches").get(0).getAsJsonObject().get("Decoded")
                .getAsJsonArray().get(0).getAsJsonObject().getAsJsonObject("header").get("unit_id").getAsString());
    }

    /** Job 47 too: the car beacon in range makes the recording service check the day's activities for their assets. */
    @Test
    public void theCarBeaconInRangeLetsDrivingStartABeaconOnlyTripAndNotifiesAMissingAsset() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConfigurationHelper.getInstance(app).hasLoginScreen();
        JSONObject configuration = (JSONObject) config().get(ConfigurationHelper.getInstance(app));
        configuration.getJSONObject("smartDrive").getJSONObject("iBeacons").put("recordTripsWithBeaconOnly", true);
        // the car is found by its iBeacon where the app offers no Bluetooth (hands-free) screen
        org.json.JSONArray screens = configuration.getJSONObject("navigation").getJSONObject("sideMenu").getJSONObject("layout")
                .getJSONArray("itemGroups").getJSONObject(1).getJSONArray("items");
        for (int i = screens.length() - 1; i >= 0; i--)
            if ("ScreenBluetooth".equals(screens.getString(i))) screens.remove(i);
        SmartDriveHelper.INSTANCE.configureSmartDrive(app); // MyApplication.onCreate's part, with this configuration
        // the phone's clock near noon (the day's check notifies from 07:00 on; the key ring has an activity every day)
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(12 - LocalTime.now(ZoneOffset.UTC).getHour())));
        Shell shell = new Shell();
        shell.startSignedOut();
        shell.signIn("driver", "drive2026");
        shell.command("tap Allow"); // the battery-optimisation dialog after sign-in
        shell.command("swipe layout_summary up"); // the dashboard's shortcuts below the fold
        shell.command("tap locationButton"); // the location permission, which BLE scans need
        shell.command("menu Beacons"); // the paired beacons from the portal: the Weekend car's sun visor is "my car"
        shell.settle(10000);
        shell.command("tap OK"); // the Beacon battery low dialog
        shell.command("drawer right");
        shell.command("tap Weekend car (HJ-789-NP)");
        shell.command("drive");
        assertTrue(SCPSmartDriveManager.getInstance(app).activeTripInProgress());

        // the key ring is not in range: its notification, tapped, shows MainActivity's alert
        Matcher posted = Pattern.compile("(\\d+) Items missing today: Peugeot key ring is missing for").matcher(shell.command("notification"));
        assertTrue(posted.find());
        assertTrue(shell.command("notification " + posted.group(1)).contains("message AppCompatTextView \"Peugeot key ring is missing for"));
    }

    private static String text(View v) {
        StringBuilder sb = new StringBuilder();
        if (v instanceof android.widget.TextView) sb.append(((android.widget.TextView) v).getText());
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) sb.append(text(((android.view.ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** The configuration ConfigurationHelper read (process-wide): null makes it read the shipped file again. */
    private static Field config() throws Exception {
        Field field = ConfigurationHelper.class.getDeclaredField("jObject");
        field.setAccessible(true);
        return field;
    }

    private static final TimeZone ZONE = TimeZone.getDefault();

    @After
    public void shippedConfiguration() throws Exception {
        config().set(ConfigurationHelper.getInstance(RuntimeEnvironment.getApplication()), null);
        TimeZone.setDefault(ZONE);
    }

    @Test
    public void afterTheTrialAStartLeavesRecordingOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConfigurationHelper.getInstance(app).hasLoginScreen();
        ((JSONObject) config().get(ConfigurationHelper.getInstance(app))).getJSONObject("smartDrive").put("afterTrialPeriodShutdown", true);
        Shell shell = new Shell();
        ScoreScreensTest.open(shell, DashboardFragment.class);

        // the app starts again with driver signed in: MyApplication.onCreate's part, then the launcher's
        shadowOf(app).clearStartedServices();
        SmartDriveHelper.INSTANCE.configureSmartDrive(app);
        shell.settle(2000);
        new Shell().start();

        SCPSmartDriveManager manager = SCPSmartDriveManager.getInstance(app);
        for (JsonElement v : StubServers.portalData("Vehicles"))
            if (v.getAsJsonObject().get("PolicyVehicleUnitId").getAsInt() == 101)
                assertEquals(Instant.parse(v.getAsJsonObject().get("UnitActivationDate").getAsString()).plus(30, ChronoUnit.DAYS).toEpochMilli(),
                        manager.getTrialEndDate().getTime());
        assertFalse(manager.isTripAutoStartEnabled());
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService())
            assertNotEquals(RecordTripService.class.getName(), started.getComponent().getClassName());
    }
}
