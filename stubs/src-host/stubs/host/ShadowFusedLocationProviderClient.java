// Stands in for Play services' fused location provider behind FusedLocationProviderClient: answers from LocationHost.
package stubs.host;

import android.app.PendingIntent;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = FusedLocationProviderClient.class, isInAndroidSdk = false)
public class ShadowFusedLocationProviderClient {
    @Implementation
    protected Task<Location> getLastLocation() {
        return Tasks.forResult(LocationHost.lastLocation(LocationHost.context()));
    }

    @Implementation
    protected Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        // The LocationRequest's interval and priority are ignored here, unlike Play services, and
        // the returned task is already complete.
        LocationHost.request(callback, looper);
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent intent) {
        LocationHost.request(intent, null);
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationHost.remove(callback);
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeLocationUpdates(PendingIntent intent) {
        LocationHost.remove(intent);
        return Tasks.forResult(null);
    }
}
