package com.veldevan.mhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.veldevan.mhub.app.RecordTripService;
import com.veldevan.mhub.app.SCPSmartDriveManager;
import com.veldevan.mhub.dal.DatabaseHelper;
import com.veldevan.mhub.enums.EventStatus;
import com.veldevan.mhub.models.Trip;
import com.veldevan.mhub.proto.PeriodicPositionProto.PeriodicPosition;
import com.veldevan.mhub.proto.TripShutdownProto.TripShutdown;
import com.veldevan.mhub.proto.TripStartupProto.TripStartup;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * A trip recorded by RecordTripService from GPS fixes is stored in DatabaseHelper and sent on its
 * end: its events leave as a Batch of Base64 protobuf messages to the CC framework service, whose
 * answer marks the trip delivered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TripSendingTest {

    private final List<JsonObject> sentBatches = new ArrayList<>();

    @Test
    public void recordedTripIsSentAsProtobufBatchAndDelivered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps,network");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("com.veldevan.mhub.TRIP_AUTO_SENDING_PREF", true).commit();
        SCPSmartDriveManager.getInstance(app).setLastSelectedUnitSerialNumber("SN-1001");
        // The beacons framework is not part of this job.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app.getPackageName(), "com.veldevan.ibeacons.interaction.iBFrameworkService"));
        // The CC framework service (portalapiclient) as CCHelper binds it: it answers each batch as valid.
        Messenger ccService = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                JsonObject batch = JsonParser.parseString((String) msg.obj).getAsJsonObject();
                sentBatches.add(batch);
                Message reply = Message.obtain(null, 11, 1, 0,
                        "{\"BatchId\":\"" + batch.get("batch_id").getAsString() + "\",\"IsValid\":true}");
                try {
                    msg.replyTo.send(reply);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app.getPackageName(), "com.veldevan.portalapiclient.interaction.CCFrameworkService"),
                ccService.getBinder());

        ServiceController<RecordTripService> controller = Robolectric.buildService(RecordTripService.class).create().startCommand(0, 1);
        RecordTripService service = controller.get();
        SCPSmartDriveManager.getInstance(app).manualTripStart();
        idle(1);
        DatabaseHelper db = OpenHelperManager.getHelper(app, DatabaseHelper.class);
        assertEquals(1, db.getAllUnfinishedTrips().size());

        // The fused location provider's part: 45 fixes, one a second, driving north at 54 km/h.
        Field field = RecordTripService.class.getDeclaredField("mLocationCallback");
        field.setAccessible(true);
        LocationCallback callback = (LocationCallback) field.get(service);
        long time = System.currentTimeMillis();
        for (int i = 0; i < 45; i++) {
            Location fix = new Location("fused");
            fix.setLatitude(59.33 + i * 0.000135);
            fix.setLongitude(18.06);
            fix.setAccuracy(5);
            fix.setSpeed(15);
            fix.setBearing(0);
            fix.setTime(time + i * 1000L);
            callback.onLocationResult(LocationResult.create(Collections.singletonList(fix)));
            idle(1);
        }
        SCPSmartDriveManager.getInstance(app).manualTripStop();
        idle(1);

        Trip trip = db.getAllFinishedTrips().get(0);
        assertNotNull(trip.motReport);
        assertEquals(1, sentBatches.size());
        JsonObject batch = sentBatches.get(0);
        assertEquals(trip.portalId, batch.get("TripId").getAsString());
        assertEquals("SN-1001", batch.get("DeviceId").getAsString());
        assertTrue(batch.get("ContainsTripStart").getAsBoolean());
        assertTrue(batch.get("ContainsTripEnd").getAsBoolean());
        JsonArray messages = batch.getAsJsonArray("Events");

        JsonObject first = messages.get(0).getAsJsonObject();
        assertEquals(0x7A, first.get("EventId").getAsInt());
        TripStartup startup = TripStartup.parseFrom(body(first));
        assertEquals(trip.id, startup.getTripId());
        assertEquals("SN-1001", startup.getHeader().getUnitId());
        assertEquals(time / 1000, startup.getHeader().getUtcTimestampSeconds());

        JsonObject position = messages.get(1).getAsJsonObject();
        assertEquals(0x01, position.get("EventId").getAsInt());
        assertEquals(54, PeriodicPosition.parseFrom(body(position)).getHeader().getSpeed());

        JsonObject last = messages.get(messages.size() - 1).getAsJsonObject();
        assertEquals(0x7B, last.get("EventId").getAsInt());
        TripShutdown shutdown = TripShutdown.parseFrom(body(last));
        assertEquals((int) (trip.distance * 1000), shutdown.getTripDistanceMeters());
        assertTrue(shutdown.getTripDistanceMeters() > 500);
        assertEquals(44, shutdown.getTripDurationSeconds());

        // The service's answer marked every event and the trip delivered.
        Trip stored = db.getTripWithId(trip.id);
        assertEquals(EventStatus.DELIVERED, stored.status);
        assertTrue(db.allTripEventsAreWithStatus(stored, EventStatus.DELIVERED));
        assertTrue(db.getAllFinishedAndUnsentTrips().isEmpty());
        OpenHelperManager.releaseHelper();
        controller.destroy();
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static byte[] body(JsonElement message) {
        return Base64.getDecoder().decode(message.getAsJsonObject().get("Body").getAsString());
    }
}
