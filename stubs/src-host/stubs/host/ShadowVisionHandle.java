// Stands in for the download state of Play services' vision modules (com.google.android.gms.internal.vision.zzn, the
// base of the TextRecognizer handle): the module is there, so isOperational() is true.
package stubs.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.google.android.gms.internal.vision.zzn", isInAndroidSdk = false)
public class ShadowVisionHandle {
    @Implementation
    protected boolean isOperational() {
        return true;
    }

    @Implementation
    protected void zzo() {
    }
}
