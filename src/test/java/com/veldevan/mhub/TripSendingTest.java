/*
 * Records a 44-second trip through RecordTripService on a signed-in PortalApiClient and follows it
 * to the portal stub. Setup grants fine location, allows the gps provider, turns on automatic trip
 * sending and selects unit UNIT-0101. The trip is started and stopped through SCPSmartDriveManager
 * while 45 positions are fed straight into the service's private LocationCallback, with the main
 * looper advanced one second after each. The test then waits for the stored trip to reach
 * DELIVERED and checks the single batch and the decoded events the stub kept. Finally it asks
 * CCHelper for the unit's sent trips and looks for this trip there.
 */
package com.veldevan.mhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.veldevan.mhub.app.RecordTripService;
import com.veldevan.mhub.app.SCPSmartDriveManager;
import com.veldevan.mhub.dal.DatabaseHelper;
import com.veldevan.mhub.enums.EventStatus;
import com.veldevan.mhub.models.Trip;
import com.veldevan.mhub.interaction.CCHelper;
import com.veldevan.mhub.interaction.api.EntityList;
import com.veldevan.mhub.interaction.api.PortalTrip;
import com.veldevan.mhub.interaction.api.ServiceResponse;
import com.veldevan.portalapiclient.PortalApiClient;
import com.veldevan.portalapiclient.PortalClientConfiguration;
import com.veldevan.stubs.StubServers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * A trip recorded by RecordTripService from GPS fixes is stored in DatabaseHelper and sent on its
 * end: its events leave as a Batch of Base64 protobuf messages through the CC framework service
 * (bound as on a phone: created at the bind, its Messenger handed to CCHelper) to the portal stub,
 * which decodes them and keeps the trip; the portal's answer marks the trip delivered, and the
 * trip comes back in the sent-trips list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TripSendingTest {

    @Test
    public void recordedTripIsSentAsProtobufBatchAndDelivered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubServers.portal();
        PortalApiClient.init(app, new PortalClientConfiguration.Builder()
                .baseUrl("https://portal.example/").appId("aftermarket").versionName("1.0.0").build());
        // A one-element array lets the lambda set the flag, since the locals a lambda captures
        // must be effectively final.
        boolean[] signedIn = new boolean[1];
        PortalApiClient.getInstance().standardAuth("driver", "drive2026", r -> signedIn[0] = r.isSuccessful());
        await(() -> signedIn[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Marks gps and network as allowed location providers in the secure settings.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps,network");
        // commit writes synchronously, so the preference is in place before the service is
        // created.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("com.veldevan.mhub.TRIP_AUTO_SENDING_PREF", true).commit();
        // This serial is what the batch carries as DeviceId and the events carry as header
        // unit_id.
        SCPSmartDriveManager.getInstance(app).setLastSelectedUnitSerialNumber("UNIT-0101");
        // The beacons framework is not part of this job.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app.getPackageName(), "com.veldevan.ibeacons.interaction.iBFrameworkService"));

        // After onCreate, startCommand(0, 1) delivers a start with no flags and start id 1.
        ServiceController<RecordTripService> controller = Robolectric.buildService(RecordTripService.class).create().startCommand(0, 1);
        RecordTripService service = controller.get();
        SCPSmartDriveManager.getInstance(app).manualTripStart();
        // Advancing the main looper by a second runs the work the start posted, so an unfinished
        // trip exists by the next line.
        idle(1);
        DatabaseHelper db = OpenHelperManager.getHelper(app, DatabaseHelper.class);
        assertEquals(1, db.getAllUnfinishedTrips().size());

        // The fused location provider's part: 45 fixes, one a second, driving north at 54 km/h.
        Field field = RecordTripService.class.getDeclaredField("mLocationCallback");
        // The callback is private, so reflection reaches it to deliver positions the way the
        // provider would.
        field.setAccessible(true);
        LocationCallback callback = (LocationCallback) field.get(service);
        long time = System.currentTimeMillis();
        for (int i = 0; i < 45; i++) {
            Location fix = new Location("fused");
            // 0.000135 degrees of latitude is about 15 m, which matches 15 m/s over each
            // one-second step.
            fix.setLatitude(59.33 + i * 0.000135);
            fix.setLongitude(18.06);
            fix.setAccuracy(5);
            // 15 m/s is 15 * 3.6 = 54 km/h, the speed expected in the position event header.
            fix.setSpeed(15);
            fix.setBearing(0);
            // The 45 times run from time to time + 44000 ms, which gives the 44-second duration
            // checked later.
            fix.setTime(time + i * 1000L);
            callback.onLocationResult(LocationResult.create(Collections.singletonList(fix)));
            idle(1);
        }
        SCPSmartDriveManager.getInstance(app).manualTripStop();
        idle(1);

        // After the stop the trip is among the finished trips, and its motReport must be set.
        Trip trip = db.getAllFinishedTrips().get(0);
        assertNotNull(trip.motReport);
        // Sending completes after a delay, so the looper is pumped until the stored trip reads
        // DELIVERED.
        await(() -> db.getTripWithId(trip.id).status == EventStatus.DELIVERED);
        JsonArray batches = StubServers.portalData("TripBatches");
        assertEquals(1, batches.size());
        // Body holds a JSON string, which is parsed again to reach the batch fields.
        JsonObject batch = JsonParser.parseString(batches.get(0).getAsJsonObject().get("Body").getAsString()).getAsJsonObject();
        assertEquals(trip.portalId, batch.get("TripId").getAsString());
        assertEquals("UNIT-0101", batch.get("DeviceId").getAsString());
        assertEquals("driver", batch.get("Username").getAsString());
        assertTrue(batch.get("ContainsTripStart").getAsBoolean());
        assertTrue(batch.get("ContainsTripEnd").getAsBoolean());

        // The stub decoded each Base64 protobuf Body by its EventId.
        JsonArray events = batches.get(0).getAsJsonObject().getAsJsonArray("Decoded");
        assertEquals(batch.getAsJsonArray("Events").size(), events.size());
        JsonObject startup = events.get(0).getAsJsonObject();
        assertEquals("TripStartup", startup.get("Type").getAsString());
        // trip_id is the trip's local database id, not its portalId.
        assertEquals(trip.id, startup.get("trip_id").getAsInt());
        assertEquals("UNIT-0101", startup.getAsJsonObject("header").get("unit_id").getAsString());
        // Header timestamps are whole seconds: time / 1000 drops the milliseconds of the base time
        // taken before the loop.
        assertEquals(time / 1000, startup.getAsJsonObject("header").get("utc_timestamp_seconds").getAsLong());

        JsonObject position = events.get(1).getAsJsonObject();
        assertEquals("PeriodicPosition", position.get("Type").getAsString());
        assertEquals(54, position.getAsJsonObject("header").get("speed").getAsInt());

        JsonObject shutdown = events.get(events.size() - 1).getAsJsonObject();
        assertEquals("TripShutdown", shutdown.get("Type").getAsString());
        // The trip stores its distance in kilometres; multiplied by 1000 and cast to int, which
        // truncates, it must equal the event's meters.
        assertEquals((int) (trip.distance * 1000), shutdown.get("trip_distance_meters").getAsInt());
        // 44 steps of about 15 m give roughly 660 m, which is above 500.
        assertTrue(shutdown.get("trip_distance_meters").getAsInt() > 500);
        assertEquals(44, shutdown.get("trip_duration_seconds").getAsInt());

        // The service's answer marked every event and the trip delivered.
        Trip stored = db.getTripWithId(trip.id);
        assertEquals(EventStatus.DELIVERED, stored.status);
        assertTrue(db.allTripEventsAreWithStatus(stored, EventStatus.DELIVERED));
        assertTrue(db.getAllFinishedAndUnsentTrips().isEmpty());

        // The app's sent-trips read (CCHelper.getSentTrips, the portal's trips of the unit's vehicle that day) has it.
        List<ServiceResponse<EntityList<PortalTrip>>> sent = new ArrayList<>();
        // sent::add collects the answer, and the query uses the unit serial and the trip's start
        // time.
        new CCHelper(app).getSentTrips("UNIT-0101", stored.startTime, sent::add);
        await(() -> !sent.isEmpty());
        assertTrue(sent.get(0).isSuccessful());
        // Exactly one portal trip in the answer must overlap the stored trip's time span.
        assertEquals(1, sent.get(0).getResult().dataList.stream().filter(t -> stored.overlapsWithTimeRange(t.startLocalTimestamp, t.endLocalTimestamp)).count());
        // Releasing balances the getHelper call above, and destroy runs the service's teardown so
        // it does not outlive the test.
        OpenHelperManager.releaseHelper();
        controller.destroy();
    }

    /**
     * idleFor moves the main looper's clock forward by the given seconds and runs every task that
     * falls due in that span, delayed ones included.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Runs the main looper until the portal's answer has arrived (the client answers on the main thread). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // The loop runs at most 400 rounds of 25 ms, about ten seconds. Each sleep gives the
        // stub's answer time to arrive, and idle then runs the callbacks posted to the main
        // thread.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no answer from the portal stub", done.getAsBoolean());
    }
}
