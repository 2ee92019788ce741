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
import android.content.Context;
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
import com.google.firebase.messaging.RemoteMessage;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.veldevan.aftermarket.fcm.ScopeFirebaseMessagingService;
import com.veldevan.mhub.app.RecordTripService;
import com.veldevan.mhub.dal.DatabaseHelper;
import com.veldevan.mhub.enums.TripMode;
import com.veldevan.mhub.models.Event;
import com.veldevan.mhub.models.Trip;
import com.veldevan.mhub.mprofiler.EventType;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executors;

import stubs.host.LocationHost;

/** Jobs the system starts: 54 (the daily unsent-trips reminder), 74 (push messages), 75 (geofencing restarted at boot),
 * 76 (the keep-alive work), as the phone's system starts them. */
@RunWith(RobolectricTestRunner.class)
public class SystemStartedJobsTest {

    private static Shell signedIn() throws Exception {
        Shell shell = new Shell();
        shell.start();
        if (!(shell.current() instanceof MainActivity)) {
            shell.signIn("driver", "drive2026");
        }
        return shell;
    }

    /** A data message as the messaging SDK hands it to the app's service (made from Play services' intent extras). */
    private static void push(String id, String type, String title) {
        Bundle data = new Bundle();
        for (String[] kv : new String[][]{{"from", "1234567890"}, {"id", id}, {"type", type}, {"title", title}, {"body", title + "."}})
            data.putString(kv[0], kv[1]);
        Robolectric.buildService(ScopeFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void eachPushOpensItsOwnScreen() throws Exception {
        Shell shell = signedIn();
        push("41", "GroupMessage", "Team news");
        push("42", "TrialFinished", "Your trial has ended");
        shell.settle(1500);

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification trial = shadowOf(manager).getNotification(42);
        Notification group = shadowOf(manager).getNotification(41);

        trial.contentIntent.send();
        shell.settle(1500);
        assertEquals(HeritageTrialSummaryFragment.class, content(shell).getClass());

        group.contentIntent.send();
        shell.settle(1500);
        assertEquals(AllNotificationsFragment.class, content(shell).getClass());
    }

    @Test
    public void dailyAlarmSetAtSignInRemindsOfUnsentTrips() throws Exception {
        Shell shell = signedIn();
        // a trip finished eight days ago is still on the phone
        DatabaseHelper db = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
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
        assertEquals(shell.current().getString(com.veldevan.mhub.R.string.notification_old_trips),
                reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void wakeUpWorkSetAtSignInRestartsRecording() throws Exception {
        Shell shell = signedIn();
        Application app = RuntimeEnvironment.getApplication();
        app.stopService(new Intent(app, RecordTripService.class));
        shell.settle(1000);
        assertFalse(recording(app));

        // the periodic work comes every 15 minutes
        shell.command("wait 900");
        assertTrue(recording(app));
    }

    private static boolean recording(Application app) {
        for (ActivityManager.RunningServiceInfo service : app.getSystemService(ActivityManager.class).getRunningServices(Integer.MAX_VALUE))
            if (service.service.getClassName().equals(RecordTripService.class.getName())) return true;
        return false;
    }

    @Test
    public void bootRestartsGeofencingForTheSavedRules() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Shell shell = signedIn();
        // a place and its arrival rule saved before the phone restarted
        PNLocation place = new PNLocation();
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
        Executors.newSingleThreadExecutor().submit(() -> {
            db.getLocationDao().insert(place);
            db.getRuleDao().insert(rule);
        }).get();
        String fence = rule.ruleId + "==45.7597==4.8467==80.0";
        assertFalse(LocationHost.geofences().contains(fence));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shell.settle(3000);
        assertTrue(LocationHost.geofences().toString(), LocationHost.geofences().contains(fence));
    }

    private static Object content(Shell shell) {
        return ((FragmentActivity) shell.current()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }
}
