// Stands in for the phone's MediaStore.Images.Media.getBitmap (Robolectric's answers a blank 100 x 100 bitmap whatever
// the picture): as the framework does, the image at the uri is read through the content resolver and decoded, so a
// picture from the camera app or the gallery (PhoneApps) is the one the app gets.
package stubs.host;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

@Implements(MediaStore.Images.Media.class)
public class MediaStoreHost {
    @Implementation
    protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
        try (InputStream input = cr.openInputStream(url)) {
            return BitmapFactory.decodeStream(input);
        }
    }
}
