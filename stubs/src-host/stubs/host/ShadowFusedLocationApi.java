// Stands in for Play services' fused location provider behind LocationServices.FusedLocationApi
// (com.google.android.gms.internal.location.zzq): answers from LocationHost, for a connected GoogleApiClient only.
package stubs.host;

import android.app.PendingIntent;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.google.android.gms.internal.location.zzq", isInAndroidSdk = false)
public class ShadowFusedLocationApi {
    static void connected(GoogleApiClient client) {
        if (client == null || !client.isConnected())
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
    }

    static PendingResult<Status> ok() {
        return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }

    @Implementation
    protected Location getLastLocation(GoogleApiClient client) {
        connected(client);
        return LocationHost.lastLocation(LocationHost.context());
    }

    @Implementation
    protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        return requestLocationUpdates(client, request, listener, Looper.myLooper());
    }

    /**
     * The LocationRequest is ignored here and in the other request overloads, so its interval and
     * priority don't shape the updates LocationHost sends, unlike Play services, which schedules
     * location updates by them.
     */
    @Implementation
    protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener, Looper looper) {
        connected(client);
        LocationHost.request(listener, looper);
        return ok();
    }

    @Implementation
    protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationCallback callback, Looper looper) {
        connected(client);
        LocationHost.request(callback, looper);
        return ok();
    }

    @Implementation
    protected PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, PendingIntent intent) {
        connected(client);
        LocationHost.request(intent, null);
        return ok();
    }

    @Implementation
    protected PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        connected(client);
        LocationHost.remove(listener);
        return ok();
    }

    @Implementation
    protected PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationCallback callback) {
        connected(client);
        LocationHost.remove(callback);
        return ok();
    }

    @Implementation
    protected PendingResult<Status> removeLocationUpdates(GoogleApiClient client, PendingIntent intent) {
        connected(client);
        LocationHost.remove(intent);
        return ok();
    }
}
