// Stands in for the Google Play services maps module that the phone has and Robolectric lacks: the loader
// (com.google.android.gms.maps.internal.zzbz) that SupportMapFragment, MapView and MapsInitializer ask for the remote
// creator hands them MapsHost's creator instead, so the library's own code runs on to map-ready.
package stubs.host;

import android.content.Context;

import com.google.android.gms.maps.internal.zze;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.google.android.gms.maps.internal.zzbz", isInAndroidSdk = false)
public class ShadowMapsCreator {
    @Implementation
    protected static zze zza(Context context) {
        return MapsHost.creator();
    }
}
