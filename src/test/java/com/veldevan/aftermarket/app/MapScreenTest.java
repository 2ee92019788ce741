package com.veldevan.aftermarket.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.veldevan.aftermarket.R;
import com.veldevan.stubs.StubServers;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.Serializable;
import java.util.List;

import stubs.host.MapsHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A map screen's own code on the Play services stand-in (stubs/src-host): the notification-details screen gets its map,
 * and the marker of a trip exception from the portal stub reaches it, with its info window open and the camera on it.
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
    /**
     * The screen is named as a string and loaded reflectively, so the test compiles without it.
     */
    private static final String SCREEN = "com.veldevan.aftermarket.app.TeenSafetyDetailsActivity";

    /** Skipped while the screen or the app class is not in the build. */
    @BeforeClass
    public static void screenIsBuilt() {
        // The test is skipped, not failed, unless both the screen and the app class can be loaded.
        assumeTrue(SCREEN + " is not in the build yet", present(SCREEN) && present("com.veldevan.aftermarket.app.MyApplication"));
    }

    private static boolean present(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Test
    public void exceptionMarkerReachesTheMap() throws Exception {
        // The portal stub is started before its trip data is read.
        StubServers.portal();
        // The null check keeps the first type-55 event found. If none exists, exception stays null
        // and the next line fails.
        JsonObject exception = null; // a harsh braking (event type 55) of a trip
        for (JsonElement trip : StubServers.portalData("Trips"))
            for (JsonElement e : trip.getAsJsonObject().getAsJsonArray("TripEvent"))
                if (exception == null && e.getAsJsonObject().get("E").getAsInt() == 55)
                    exception = e.getAsJsonObject();
        // P is ordered [longitude, latitude], as the LatLng built below shows by swapping the two.
        JsonArray p = exception.getAsJsonArray("P");
        JsonObject json = new JsonObject();
        json.add("Position", p);
        json.add("EventTypeId", exception.get("E"));
        json.add("Speed", exception.get("S"));
        // Gson fills the model by these JSON field names. The class is loaded by name like the
        // screen itself.
        Object event = new Gson().fromJson(json, Class.forName("com.veldevan.aftermarket.models.Event"));

        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(SCREEN);
        // The cast requires Event to be Serializable; otherwise it throws ClassCastException
        // before the screen starts.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("event", (Serializable) event);
        Robolectric.buildActivity(screen, intent).setup();
        // Idling the main looper runs the map-ready callbacks that the screen has posted.
        shadowOf(Looper.getMainLooper()).idle();

        List<MapsHost.HostMap> maps = MapsHost.maps();
        // The newest recorded map is taken, because maps created earlier in the same JVM stay in
        // the list.
        MapsHost.HostMap map = maps.get(maps.size() - 1);
        LatLng where = new LatLng(p.get(1).getAsDouble(), p.get(0).getAsDouble());
        // Exactly one marker is expected, for the single event passed in.
        assertEquals(1, map.markers().size());
        MapsHost.Shape marker = map.markers().get(0);
        assertEquals(where, marker.position());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.pref_notifications_braking), marker.title());
        assertEquals(Boolean.TRUE, marker.get("InfoWindowShown"));
        assertEquals(where, map.camera().target);
        // The camera must be centred on the event at zoom 13 exactly.
        assertEquals(13f, map.camera().zoom, 0f);
        // A clear call must appear among the map's recorded calls.
        assertTrue(map.calls().contains("clear"));
    }
}
