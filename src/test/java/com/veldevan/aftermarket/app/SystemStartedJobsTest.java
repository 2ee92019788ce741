/*
 * Each test runs the signed-in app through Shell and then acts as the phone's system would: push
 * messages with the "push" command, the daily alarm and the periodic work with "wait", a restart
 * with the boot broadcast. It then checks the results in the posted notifications, the fragment in
 * content_frame, the running services, the Place notifications' database and LocationHost's
 * geofences. ConfigurationHelper's parsed configuration is process-wide, so pushNotificationsOn
 * patches it through reflection and the @After method drops it. pushNotificationsOn has to run
 * before signedIn, because the push token is registered at sign-in.
 */
package com.veldevan.aftermarket.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.fragment.app.FragmentActivity;

import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.Shell;
import com.veldevan.aftermarket.app.heritage.HeritageTrialSummaryFragment;
import com.veldevan.aftermarket.app.notifications.ui.AllNotificationsFragment;
import com.veldevan.aftermarket.app.poi.Rule;
import com.veldevan.aftermarket.app.poi.db.PNDatabase;
import com.veldevan.aftermarket.app.poi.db.entities.PNLocation;
import com.veldevan.aftermarket.app.poi.db.entities.PNRule;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.google.gson.JsonElement;
import com.veldevan.aftermarket.utils.ConfigurationHelper;
import com.veldevan.mhub.app.RecordTripService;
import com.veldevan.mhub.dal.DatabaseHelper;
import com.veldevan.mhub.enums.TripMode;
import com.veldevan.mhub.models.Event;
import com.veldevan.mhub.models.Trip;
import com.veldevan.mhub.mprofiler.EventType;
import com.veldevan.portalapiclient.PortalApiClient;
import com.veldevan.stubs.StubServers;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;

import stubs.host.LocationHost;

/** Jobs the system starts: 54 (the daily unsent-trips reminder), 74 (push messages, through the phone's push service),
 * 33 (places and rules loaded at the portal's push command), 75 (geofencing restarted at boot), 76 (the keep-alive work),
 * as the phone's system starts them. */
@RunWith(RobolectricTestRunner.class)
public class SystemStartedJobsTest {

    /**
     * Signs in only when the start does not already land on MainActivity, so it works whether or
     * not a session is present when the test begins.
     */
    private static Shell signedIn() throws Exception {
        Shell shell = new Shell();
        shell.start();
        if (!(shell.current() instanceof MainActivity)) {
            shell.signIn("driver", "drive2026");
        }
        return shell;
    }

    /** The configuration ConfigurationHelper read (process-wide): null makes it read the shipped file again. */
    private static Field config() throws Exception {
        // getDeclaredField throws NoSuchFieldException if jObject is renamed, and setAccessible
        // lets get and set reach it whatever its access modifier.
        Field field = ConfigurationHelper.class.getDeclaredField("jObject");
        field.setAccessible(true);
        return field;
    }

    /** Push messages on (configuration.json's "pushNotifications"): the app registers its push token at sign-in. */
    private static void pushNotificationsOn() throws Exception {
        // hasLoginScreen is called first so that the helper holds its configuration in jObject
        // before the field is read; the put then changes only that in-memory object, not the
        // shipped file.
        ConfigurationHelper helper = ConfigurationHelper.getInstance(RuntimeEnvironment.getApplication());
        helper.hasLoginScreen();
        ((JSONObject) config().get(helper)).put("pushNotifications", true);
    }

    /**
     * getInstance hands out one helper for the whole process, so without this reset a
     * configuration patched here, such as pushNotifications set to true, would carry over into
     * later tests.
     */
    @After
    public void shippedConfiguration() throws Exception {
        config().set(ConfigurationHelper.getInstance(RuntimeEnvironment.getApplication()), null);
    }

    /** The posted notification with this title. */
    private static Notification posted(String title) {
        // String.valueOf turns a missing title into "null" rather than throwing, and the first
        // notification with a matching title is returned.
        for (StatusBarNotification n : RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getActiveNotifications())
            if (title.equals(String.valueOf(n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)))) return n.getNotification();
        throw new AssertionError("no notification " + title);
    }

    /**
     * Both pushes are posted before either is tapped, so the test shows that each contentIntent
     * keeps its own target rather than the latest push's.
     */
    @Test
    public void eachPushOpensItsOwnScreen() throws Exception {
        pushNotificationsOn();
        Shell shell = signedIn();
        // the portal pushes to the token the app registered at sign-in
        shell.command("push GroupMessage Team news");
        shell.command("push TrialFinished");
        Notification trial = posted("Trial finished");
        Notification group = posted("Group message");

        // Sending the PendingIntent stands in for the tap; the settle gives the activity and its
        // fragment transaction time to run before content_frame is read.
        trial.contentIntent.send();
        shell.settle(1500);
        assertEquals(HeritageTrialSummaryFragment.class, content(shell).getClass());

        group.contentIntent.send();
        shell.settle(1500);
        assertEquals(AllNotificationsFragment.class, content(shell).getClass());
    }

    /** Job 74 with the app closed: a push tapped from the home screen opens a new MainActivity on its screen. */
    @Test
    public void aPushTappedFromTheHomeScreenOpensItsScreen() throws Exception {
        // Same order as above: push messages on, then sign-in, so the token is registered.
        pushNotificationsOn();
        Shell shell = signedIn();
        // Dismisses the battery-optimisation dialog shown after sign-in; back then leaves the app
        // for the home screen, so the push arrives while the app is closed.
        shell.command("tap Allow");
        shell.command("back");
        shell.command("push ServiceReminder Brake check due next week");
        shell.settle(3000);
        // The notification is looked up under the push's type name, ServiceReminder, as its title.
        posted("ServiceReminder").contentIntent.send();
        shell.settle(2000);
        assertEquals(AllNotificationsFragment.class, content(shell).getClass());
        // The new MainActivity shows the battery-optimisation dialog again, and it has to be
        // dismissed before the screen text is read.
        shell.command("tap Allow");
        assertTrue(shell.screen(), shell.screen().contains("notification_text AppCompatTextView \"ServiceReminder\""));
        // Back from the opened screen goes straight to the home screen.
        assertTrue(shell.command("back").startsWith("== the home screen"));
    }

    /** Job 74 after a restart: the next process's portal client (with the app prefix stored at the first start) registers the
     * token again, under another device name; a push still comes once. */
    @Test
    public void afterARestartEachPushComesOnce() throws Exception {
        pushNotificationsOn();
        Shell shell = signedIn();
        // The first client is kept so that it can be put back, and later tests in the same process
        // then see the original singleton.
        Object first = ReflectionHelpers.getStaticField(PortalApiClient.class, "sPortalApiClient");
        // the next process: the application makes its portal client again, then the launcher opens MainActivity
        ReflectionHelpers.setStaticField(PortalApiClient.class, "sPortalApiClient", null);
        ReflectionHelpers.callStaticMethod(MyApplication.class, "initPortalApiClient");
        Robolectric.buildActivity(MainActivity.class).setup();
        shell.settle(2000);
        shell.command("push GroupMessage Hello");
        // The matches are counted here instead of calling posted(), which stops at the first match
        // and so could not see a duplicate.
        int posted = 0;
        for (StatusBarNotification n : RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getActiveNotifications())
            if ("Group message".equals(String.valueOf(n.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)))) posted++;
        // The first client is restored before the assert, so a failing count does not leave the
        // second client installed.
        ReflectionHelpers.setStaticField(PortalApiClient.class, "sPortalApiClient", first);
        assertEquals(1, posted);
    }

    /** Job 33: the portal's GET_POI command brings its places and rules into the app (Place notifications' database). */
    @Test
    public void pushedGetPoiCommandLoadsThePortalsPlacesAndRules() throws Exception {
        pushNotificationsOn();
        Shell shell = signedIn();
        shell.command("push GET_POI");
        shell.settle(3000);
        PNDatabase db = PNDatabase.getInstance(RuntimeEnvironment.getApplication());
        Set<String> places = new TreeSet<>(), atPortal = new TreeSet<>();
        // The query runs on a fresh single-thread executor, and get() blocks until it returns and
        // rethrows any failure as an ExecutionException.
        for (PNLocation place : Executors.newSingleThreadExecutor().submit(() -> db.getLocationDao().getAll()).get())
            places.add(place.name);
        for (JsonElement place : StubServers.portalData("Places"))
            atPortal.add(place.getAsJsonObject().get("Name").getAsString());
        // Names are compared as sorted sets, so order and repeated names do not matter; the rules
        // are compared only by count.
        assertEquals(atPortal, places);
        assertEquals(StubServers.portalData("PlaceRules").size(), Executors.newSingleThreadExecutor().submit(() -> db.getRuleDao().getAll()).get().size());
    }

    @Test
    public void dailyAlarmSetAtSignInRemindsOfUnsentTrips() throws Exception {
        Shell shell = signedIn();
        // a trip finished eight days ago is still on the phone
        DatabaseHelper db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        // createTrip stores the trip before its events, which point back to it through their trip
        // field; updateTrip afterwards saves the links to the events.
        Trip trip = new Trip(TripMode.Active, false, "PHONE-103");
        db.createTrip(trip);
        trip.tripStart = new Event();
        trip.tripEnd = new Event();
        trip.tripStart.trip = trip.tripEnd.trip = trip;
        trip.tripStart.type = EventType.TripStartup;
        trip.tripEnd.type = EventType.TripShutdown;
        trip.tripStart.startTime = DateTime.now().minusDays(8);
        db.saveEvent(trip.tripStart);
        db.saveEvent(trip.tripEnd);
        db.updateTrip(trip);

        // the daily alarm comes by the next day
        shell.command("wait 86400");
        Notification reminder = null;
        for (StatusBarNotification posted : RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class).getActiveNotifications())
            if (posted.getId() == 7003) reminder = posted.getNotification();
        assertNotNull("no reminder", reminder);
        // The expected text comes from the mhub library's string resource, resolved through the
        // current activity.
        assertEquals(shell.current().getString(com.veldevan.mhub.R.string.notification_old_trips),
                reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void wakeUpWorkSetAtSignInRestartsRecording() throws Exception {
        Shell shell = signedIn();
        Application app = RuntimeEnvironment.getApplication();
        // Stops the service directly, as the system might; the assert below shows that nothing
        // restarted it within the settle.
        app.stopService(new Intent(app, RecordTripService.class));
        shell.settle(1000);
        assertFalse(recording(app));

        // the periodic work comes every 15 minutes
        shell.command("wait 900");
        assertTrue(recording(app));
    }

    private static boolean recording(Application app) {
        // Integer.MAX_VALUE as the limit keeps the list from being cut short before
        // RecordTripService could appear in it.
        for (ActivityManager.RunningServiceInfo service : app.getSystemService(ActivityManager.class).getRunningServices(Integer.MAX_VALUE))
            if (service.service.getClassName().equals(RecordTripService.class.getName())) return true;
        return false;
    }

    @Test
    public void bootRestartsGeofencingForTheSavedRules() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Fine location is granted before sign-in, so the app is able to register geofences.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Shell shell = signedIn();
        // a place and its arrival rule saved before the phone restarted
        PNLocation place = new PNLocation();
        // The fixed id lets the rule's primary and secondary location ids point at this place.
        place.id = 1101;
        place.name = "Home";
        place.latitude = 45.7597;
        place.longitude = 4.8467;
        place.radius = 80;
        PNRule rule = new PNRule();
        rule.id = 1;
        rule.ruleId = Rule.NOTIFY_WHEN_ARRIVING.getRuleEnumId();
        rule.vehicleId = 101;
        rule.primaryLocationId = place.id;
        rule.secondaryLocationId = place.id;
        rule.enabled = true;
        PNDatabase db = PNDatabase.getInstance(app);
        // The inserts run off the test thread, and get() waits so that both rows exist before the
        // boot broadcast.
        Executors.newSingleThreadExecutor().submit(() -> {
            db.getLocationDao().insert(place);
            db.getRuleDao().insert(rule);
        }).get();
        // The key is the rule id, latitude, longitude and radius joined by "=="; a radius of 80 is
        // written as "80.0", so the stored radius is formatted as a floating value.
        String fence = rule.ruleId + "==45.7597==4.8467==80.0";
        // Precondition: sign-in did not register this fence, so the assert that follows proves the
        // boot did.
        assertFalse(LocationHost.geofences().contains(fence));

        // Only the broadcast is sent; the 3000 ms settle lets the receiver load the rules and
        // register the fence.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shell.settle(3000);
        assertTrue(LocationHost.geofences().toString(), LocationHost.geofences().contains(fence));
    }

    /**
     * Throws ClassCastException if the current activity is not a FragmentActivity, and returns
     * null when content_frame holds no fragment.
     */
    private static Object content(Shell shell) {
        return ((FragmentActivity) shell.current()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
