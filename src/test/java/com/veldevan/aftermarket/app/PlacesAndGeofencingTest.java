package com.veldevan.aftermarket.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veldevan.aftermarket.R;
import com.veldevan.aftermarket.Shell;
import com.veldevan.aftermarket.app.location.LocationFragment;
import com.veldevan.aftermarket.app.notifications.db.NotificationsDb;
import com.veldevan.aftermarket.app.notifications.model.Notification;
import com.veldevan.aftermarket.app.poi.Rule;
import com.veldevan.mhub.mprofiler.EventType;
import com.veldevan.mhub.app.SCPSmartDriveManager;
import com.veldevan.mhub.proto.GeofenceEntryProto;
import com.veldevan.stubs.StubServers;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

import stubs.host.LocationHost;
import stubs.host.MapsHost;

/**
 * Maps, places and the local feeds: jobs 26 (vehicle location and the walking route to it), 28 (AR guidance to a car of
 * the map), 32 (geofencing: a place's rule becomes a geofence, and entering it sends an event), 35 (the local feed: a
 * trip recorded on the phone) and 36 (classic notifications: the areas tab).
 * (Job 75, geofencing restarted at boot, is in SystemStartedJobsTest: a geofencing service of an earlier test here
 * would register the saved rules' geofences too.)
 */
@RunWith(RobolectricTestRunner.class)
public class PlacesAndGeofencingTest {

    private static Shell signedIn() throws Exception {
        Shell shell = new Shell();
        shell.startSignedOut();
        shell.signIn("driver", "drive2026");
        shell.command("tap Allow"); // the battery-optimisation dialog after sign-in
        return shell;
    }

    /** Where vehicle 101's latest trip in the stub's data ended: [longitude, latitude]. */
    private static double[] lastPosition() throws Exception {
        JsonObject last = null;
        for (JsonElement e : StubServers.portalData("Trips")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("PolicyVehicleUnitId").getAsInt() == 101 && (last == null
                    || Instant.parse(t.get("EndLocalTimestamp").getAsString()).isAfter(Instant.parse(last.get("EndLocalTimestamp").getAsString()))))
                last = t;
        }
        return new double[]{last.getAsJsonArray("EndPosition").get(0).getAsDouble(), last.getAsJsonArray("EndPosition").get(1).getAsDouble()};
    }

    private static float distance(double lat1, double lng1, double lat2, double lng2) {
        float[] d = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, d);
        return d[0];
    }

    @Test
    public void vehicleLocationShowsTheLastPositionAndTheWalkingRouteToIt() throws Exception {
        Shell shell = signedIn();
        shell.command("gps 45.764 4.832");
        shell.openScreen(VehicleLocationFragment.class);
        double[] car = lastPosition();
        MapsHost.HostMap map = MapsHost.maps().get(MapsHost.maps().size() - 1);
        assertEquals(car[1], map.markers().get(0).position().latitude, 1e-5);
        assertEquals(car[0], map.markers().get(0).position().longitude, 1e-5);

        shell.command("tap overlay_item_directions");
        List<LatLng> route = map.polylines().get(0).points();
        assertEquals(45.764, route.get(0).latitude, 1e-6);
        assertEquals(car[1], route.get(route.size() - 1).latitude, 1e-5);
        String km = String.format("%.1f", distance(45.764, 4.832, car[1], car[0]) / 1000);
        assertEquals("Distance: " + km + " km", ((TextView) shell.current().findViewById(R.id.distance)).getText().toString());
    }

    @Test
    public void arGuidanceGivesTheDistanceAndTheTurnToTheCar() throws Exception {
        Shell shell = signedIn();
        shell.command("gps 45.764 4.832");
        shell.openScreen(LocationFragment.class);
        shell.command("tap Family car (FG-123-HK)");
        shell.command("tap options_menu_ar");
        assertEquals("ARActivity", shell.current().getClass().getSimpleName());

        double[] car = lastPosition();
        float meters = distance(45.764, 4.832, car[1], car[0]);
        assertEquals((int) (meters / 1000) + " km " + Math.round(meters % 1000) + " m",
                ((TextView) shell.current().findViewById(R.id.distance_info_text)).getText().toString());
        // the phone faces north, the car lies to the north-east: the voice says to turn slightly right
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("Turn slightly right, " + (int) (meters / 1000) + "." + (int) (meters % 1000) / 100 + " km.", shadowOf(tts).getLastSpokenText());
    }

    @Test
    @Config(qualifiers = "w411dp-h2000dp") // a tall screen: the rules list shows its places too
    public void enteringAPlaceOfAnArrivalRuleSendsAGeofenceEntry() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Shell shell = signedIn();
        shell.command("gps 45.7625 4.852");
        // an arrival rule for the family car at a new place, its address picked from the suggestions
        shell.command("menu Place notifications");
        shell.command("tap Notify me when arriving");
        shell.command("tap item_switch");
        shell.command("tap New place");
        shell.command("type etext_name Office");
        shell.command("type etext_search Garibald");
        shell.command("type etext_search Garibaldi");
        shell.command("type etext_search 10 Rue Garibaldi, 69003 Lyon, France");
        shell.command("tap btn_save");
        RecyclerView rules = shell.current().findViewById(R.id.rules_recycler_view);
        for (int i = 0; i < rules.getChildCount(); i++) {
            TextView title = rules.getChildAt(i).findViewById(R.id.child_title_text_view);
            if (title != null && title.getText().toString().equals("Office"))
                rules.getChildAt(i).findViewById(R.id.item_switch).performClick();
        }
        shell.command("tap save_button");
        shell.settle(2000);

        // the place's geofence (its request id: rule, latitude, longitude, radius) beside those of rules saved before
        String[] fence = null;
        for (String f : LocationHost.geofences()) if (f.contains("==45.761==4.852==")) fence = f.split("==");
        assertEquals(String.valueOf(Rule.NOTIFY_WHEN_ARRIVING.getRuleEnumId()), fence[0]);
        double radius = Double.parseDouble(fence[3]);
        assertEquals(100, radius, 2);

        ShadowLog.clear();
        shell.command("gps 45.7605 4.852");
        shell.settle(2000);
        // (each earlier start of the app in this JVM planted one more Timber tree: a line may show several times)
        Set<String> bodies = new LinkedHashSet<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PhoneAsMHub")) {
            if (item.msg.startsWith("Sending geofencing event")) bodies.add(item.msg.substring(item.msg.indexOf(": ") + 2));
        }
        List<GeofenceEntryProto.GeofenceEntry> sent = new ArrayList<>();
        for (String body : bodies) sent.add(GeofenceEntryProto.GeofenceEntry.parseFrom(Base64.decode(body, Base64.DEFAULT)));
        assertEquals(2, sent.size());
        assertEquals("101", sent.get(0).getHeader().getUnitId());
        assertEquals(EventType.GeofenceEntry.getEventId(), sent.get(0).getHeader().getTemplateId());
        // first where the car crossed into the place (walked back from the fix in 20 m steps), then the fix
        float crossing = distance(45.761, 4.852, sent.get(0).getHeader().getLatitude(), sent.get(0).getHeader().getLongitude());
        assertTrue(crossing + " m", crossing > radius && crossing <= radius + 20);
        assertEquals(45.7605, sent.get(1).getHeader().getLatitude(), 1e-9);
    }

    @Test
    public void aTripRecordedOnThePhoneAddsItsStartAndEndToTheLocalFeed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps,network");
        Shell shell = signedIn();
        shell.command("drawer right");
        shell.command("tap Weekend car (HJ-789-NP)");
        shell.settle(2000);
        // a drive north at 54 km/h, one fix a second, started and stopped by hand
        SCPSmartDriveManager.getInstance(app).manualTripStart();
        shell.settle(1000);
        for (int i = 0; i < 45; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(45.75 + i * 0.000135);
            fix.setLongitude(4.85);
            fix.setAccuracy(5);
            fix.setSpeed(15);
            fix.setTime(System.currentTimeMillis() + i * 1000L);
            shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
            shell.settle(100);
        }
        SCPSmartDriveManager.getInstance(app).manualTripStop();
        shell.settle(2000);

        List<String> feed = new ArrayList<>();
        for (Notification n : Executors.newSingleThreadExecutor().submit(() -> NotificationsDb.Companion.getInstance().notificationDao().getAll()).get())
            feed.add(n.getType() + " " + n.getTitle());
        assertTrue(feed.toString(), feed.contains("TRIP_START Trip started") && feed.contains("TRIP_END Trip ended"));
    }

    @Test
    public void theAreasTabListsTheOutOfAreaNotifications() throws Exception {
        Shell shell = signedIn();
        shell.openScreen(NotificationFragment.class);
        shell.command("tap segmented_2");
        ListView list = shell.current().findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getItem(i).toString());
        // of the stub's notifications, the one of type "out of region", with its date in the phone's time zone
        JsonObject area = null;
        for (JsonElement e : StubServers.portalData("Notifications"))
            if (e.getAsJsonObject().get("NotificationType").getAsInt() == 22) area = e.getAsJsonObject();
        String date = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault()).format(Instant.parse(area.get("NotificationDate").getAsString()));
        assertEquals("[" + date + "  Out of region]", rows.toString());
    }
}
