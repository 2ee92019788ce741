// Stands in for what FirebaseInstanceId asks the push service and Firebase's servers (the installation id and the
// registration token): getInstanceId() answers at once with the ones PushHost gives this app on this phone.
package stubs.host;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = FirebaseInstanceId.class, isInAndroidSdk = false)
public class ShadowFirebaseInstanceId {
    @Implementation
    protected Task<InstanceIdResult> getInstanceId() {
        return Tasks.forResult(PushHost.registration());
    }
}
