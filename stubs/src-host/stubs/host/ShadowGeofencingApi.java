// Stands in for Play services' geofencing behind LocationServices.GeofencingApi (com.google.android.gms.internal.location.zzaf):
// keeps the app's geofences in LocationHost, which fires their transitions to the app's PendingIntent.
package stubs.host;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.GeofencingRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

@Implements(className = "com.google.android.gms.internal.location.zzaf", isInAndroidSdk = false)
public class ShadowGeofencingApi {
    @Implementation
    protected PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent intent) {
        ShadowFusedLocationApi.connected(client);
        LocationHost.addGeofences(request, intent);
        return ShadowFusedLocationApi.ok();
    }

    @Implementation
    protected PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> ids) {
        ShadowFusedLocationApi.connected(client);
        LocationHost.removeGeofences(ids, null);
        return ShadowFusedLocationApi.ok();
    }

    @Implementation
    protected PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent intent) {
        ShadowFusedLocationApi.connected(client);
        LocationHost.removeGeofences(null, intent);
        return ShadowFusedLocationApi.ok();
    }
}
