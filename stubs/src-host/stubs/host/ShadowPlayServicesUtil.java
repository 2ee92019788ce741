// Stands in for the Google Play services app being installed on the phone: the library's availability check
// (com.google.android.gms.common.GooglePlayServicesUtilLight, behind GoogleApiAvailability) finds it present and current.
package stubs.host;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.google.android.gms.common.GooglePlayServicesUtilLight", isInAndroidSdk = false)
public class ShadowPlayServicesUtil {
    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context, int minVersion) {
        return 0; // ConnectionResult.SUCCESS
    }

    @Implementation
    protected static boolean isPlayServicesPossiblyUpdating(Context context, int errorCode) {
        return false;
    }
}
