// Stands in for Play services' activity recognition behind ActivityRecognitionClient: keeps the app's PendingIntent in
// LocationHost, which sends it the results (from the phone's fixes, or detectActivity()).
package stubs.host;

import android.app.PendingIntent;

import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ActivityRecognitionClient.class, isInAndroidSdk = false)
public class ShadowActivityRecognitionClient {
    @Implementation
    protected Task<Void> requestActivityUpdates(long intervalMillis, PendingIntent intent) {
        LocationHost.requestActivities(intervalMillis, intent);
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeActivityUpdates(PendingIntent intent) {
        LocationHost.removeActivities(intent);
        return Tasks.forResult(null);
    }
}
