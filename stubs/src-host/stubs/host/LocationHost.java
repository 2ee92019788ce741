// Stands in for the location side of Google Play services on the phone (fused location provider, geofencing,
// activity recognition): fixes come from the phone's LocationManager (Robolectric's ShadowLocationManager: a test sets
// the last known location or simulates a fix there), and are handed to the app's listeners, callbacks and
// PendingIntents as the fused provider would; geofences registered by the app fire their enter/exit transitions
// when a fix crosses them; activity recognition, from the same fixes, reports IN_VEHICLE to the registered
// PendingIntents while the phone moves at car speed and STILL once it stands (detectActivity() sends any result).
package stubs.host;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationResult;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class LocationHost {
    /** What the app asked for updates with: a LocationListener, a LocationCallback or a PendingIntent, and its looper. */
    private static final Map<Object, Looper> REQUESTS = new LinkedHashMap<>();
    private static final Map<String, Fence> FENCES = new LinkedHashMap<>();
    private static final List<PendingIntent> ACTIVITY_INTENTS = new ArrayList<>();
    /** From this speed (m/s, about 22 km/h) a fix is a car's. */
    private static final float CAR_SPEED = 6;
    /** The phone stands once no fix at car speed came for this long (ms). */
    private static final long STANDS_AFTER = 10000;
    private static final Runnable STANDS = () -> detectActivity(DetectedActivity.STILL, 100);
    private static Handler recognition;
    private static long detectionInterval;
    private static int reported; // the activity last reported (a DetectedActivity type), and when
    private static long reportedAt;
    private static android.location.LocationListener feed;
    private static Object app; // the state of the test now running (Robolectric makes an Application per test)

    static class Fence {
        Geofence geofence;
        PendingIntent intent;
        double lat, lng;
        float radius;
        int transitions;
        Boolean inside;
    }

    private LocationHost() {
    }

    private static void reset() {
        REQUESTS.clear();
        FENCES.clear();
        ACTIVITY_INTENTS.clear();
        feed = null;
        recognition = new Handler(Looper.getMainLooper());
        reported = DetectedActivity.UNKNOWN;
    }

    private static synchronized void thisTest() {
        if (app != RuntimeEnvironment.getApplication()) {
            reset();
            app = RuntimeEnvironment.getApplication();
        }
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The fused provider's last fix: the newest last-known location of the phone's providers. */
    public static Location lastLocation(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.FUSED_PROVIDER}) {
            Location l = lm.getLastKnownLocation(p);
            if (l != null && (best == null || l.getTime() > best.getTime()))
                best = l;
        }
        return best;
    }

    static synchronized void request(Object receiver, Looper looper) {
        thisTest();
        REQUESTS.put(receiver, looper != null ? looper : Looper.getMainLooper());
        listenToPhone();
        Location last = lastLocation(context());
        if (last != null)
            deliver(receiver, REQUESTS.get(receiver), last);
    }

    static synchronized void remove(Object receiver) {
        thisTest();
        REQUESTS.remove(receiver);
    }

    static synchronized List<Object> requests() {
        thisTest();
        return new ArrayList<>(REQUESTS.keySet());
    }

    /** The fused provider listens to the phone's GPS once anyone asks it for fixes or geofences. */
    private static void listenToPhone() {
        if (feed != null)
            return;
        feed = LocationHost::onFix;
        LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, feed, Looper.getMainLooper());
    }

    private static void onFix(Location fix) {
        Map<Object, Looper> requests;
        List<Fence> fences;
        synchronized (LocationHost.class) {
            requests = new LinkedHashMap<>(REQUESTS);
            fences = new ArrayList<>(FENCES.values());
        }
        for (Map.Entry<Object, Looper> e : requests.entrySet())
            deliver(e.getKey(), e.getValue(), fix);
        for (Fence f : fences)
            check(f, fix, false, 0);
        recognise(fix);
    }

    private static void deliver(Object receiver, Looper looper, Location fix) {
        Location copy = new Location(fix);
        copy.setProvider(LocationManager.FUSED_PROVIDER);
        if (receiver instanceof PendingIntent) {
            Intent data = new Intent();
            data.putExtra("com.google.android.location.LOCATION", copy);
            data.putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Collections.singletonList(copy)));
            send((PendingIntent) receiver, data);
            return;
        }
        new Handler(looper).post(() -> {
            if (receiver instanceof LocationListener)
                ((LocationListener) receiver).onLocationChanged(copy);
            else if (receiver instanceof LocationCallback)
                ((LocationCallback) receiver).onLocationResult(LocationResult.create(Collections.singletonList(copy)));
        });
    }

    // ---- geofencing
    static synchronized void addGeofences(GeofencingRequest request, PendingIntent intent) {
        thisTest();
        listenToPhone();
        Location last = lastLocation(context());
        for (Geofence g : request.getGeofences()) {
            Fence f = new Fence();
            f.geofence = g;
            f.intent = intent;
            f.lat = (Double) field(g, "zzah");
            f.lng = (Double) field(g, "zzai");
            f.radius = (Float) field(g, "zzaj");
            f.transitions = (Integer) field(g, "zzae");
            FENCES.put(g.getRequestId(), f);
            if (last != null)
                check(f, last, true, request.getInitialTrigger());
        }
    }

    static synchronized void removeGeofences(List<String> ids, PendingIntent intent) {
        thisTest();
        FENCES.values().removeIf(f -> (ids != null && ids.contains(f.geofence.getRequestId())) || (intent != null && intent.equals(f.intent)));
    }

    /** The geofences the app has registered now, by request id. */
    public static synchronized List<String> geofences() {
        thisTest();
        return new ArrayList<>(FENCES.keySet());
    }

    private static void check(Fence f, Location fix, boolean initial, int initialTrigger) {
        float[] d = new float[1];
        Location.distanceBetween(f.lat, f.lng, fix.getLatitude(), fix.getLongitude(), d);
        boolean inside = d[0] <= f.radius;
        boolean was = f.inside != null && f.inside;
        f.inside = inside;
        int transition;
        if (initial)
            transition = inside ? ((initialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0 ? Geofence.GEOFENCE_TRANSITION_ENTER : 0) : 0;
        else if (inside != was)
            transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
        else
            return;
        if (transition == 0 || (f.transitions & transition) == 0)
            return;
        Parcel p = Parcel.obtain();
        ((android.os.Parcelable) f.geofence).writeToParcel(p, 0);
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(p.marshall());
        p.recycle();
        Intent data = new Intent();
        data.putExtra("com.google.android.location.intent.extra.transition", transition);
        data.putExtra("com.google.android.location.intent.extra.geofence_list", list);
        data.putExtra("com.google.android.location.intent.extra.triggering_location", new Location(fix));
        send(f.intent, data);
    }

    // ---- activity recognition
    static synchronized void requestActivities(long intervalMillis, PendingIntent intent) {
        thisTest();
        if (!ACTIVITY_INTENTS.contains(intent))
            ACTIVITY_INTENTS.add(intent);
        detectionInterval = intervalMillis;
        listenToPhone();
    }

    /**
     * What the phone's activity recognition makes of a fix: at car speed IN_VEHICLE (once per detection interval), and
     * STILL when no fix at car speed follows for STANDS_AFTER; then it is silent until the phone moves again (as Play
     * services pauses while the phone stands).
     */
    private static void recognise(Location fix) {
        if (!fix.hasSpeed() || fix.getSpeed() < CAR_SPEED)
            return;
        if (reported != DetectedActivity.IN_VEHICLE || SystemClock.elapsedRealtime() - reportedAt >= detectionInterval)
            detectActivity(DetectedActivity.IN_VEHICLE, 90);
        recognition.removeCallbacks(STANDS);
        recognition.postDelayed(STANDS, STANDS_AFTER);
    }

    static synchronized void removeActivities(PendingIntent intent) {
        thisTest();
        ACTIVITY_INTENTS.remove(intent);
    }

    /** The phone detects an activity (a DetectedActivity type) with a confidence: every registered PendingIntent hears it. */
    public static void detectActivity(int type, int confidence) {
        thisTest();
        List<PendingIntent> intents;
        synchronized (LocationHost.class) {
            intents = new ArrayList<>(ACTIVITY_INTENTS);
            reported = type;
            reportedAt = SystemClock.elapsedRealtime();
        }
        long now = System.currentTimeMillis();
        ActivityRecognitionResult result = new ActivityRecognitionResult(new DetectedActivity(type, confidence), now, android.os.SystemClock.elapsedRealtime());
        for (PendingIntent pi : intents) {
            Intent data = new Intent();
            data.putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", SafeParcelableSerializer.serializeToBytes(result));
            send(pi, data);
        }
    }

    private static void send(PendingIntent pi, Intent data) {
        try {
            pi.send(context(), 0, data);
        } catch (PendingIntent.CanceledException e) {
            synchronized (LocationHost.class) {
                REQUESTS.remove(pi);
                ACTIVITY_INTENTS.remove(pi);
                FENCES.values().removeIf(f -> f.intent == pi);
            }
        }
    }

    private static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new IllegalStateException("ParcelableGeofence." + name, e);
        }
    }
}
