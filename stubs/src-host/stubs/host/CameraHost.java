// Stands in for the phone's camera behind android.hardware.Camera (Robolectric's takes pictures of 0 bytes): a picture
// taken is a JPEG of the picture size, white, with the text a test put in front of the camera (VisionHost.showText)
// drawn on it in black, one line per line. Everything else is Robolectric's camera.
package stubs.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class CameraHost extends ShadowCamera {
    @RealObject
    private Camera camera;

    @Override
    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null)
            shutter.onShutter();
        if (raw != null)
            raw.onPictureTaken(null, camera);
        if (jpeg != null)
            jpeg.onPictureTaken(picture(getParameters().getPictureSize().width, getParameters().getPictureSize().height), camera);
    }

    /** A picture of this size of what is in front of the camera (the camera app takes its pictures so too). */
    static byte[] picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        String[] lines = VisionHost.shownText().split("\n");
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(height / (lines.length + 2f));
        for (int i = 0; i < lines.length; i++)
            canvas.drawText(lines[i].trim(), width / 20f, (i + 1.5f) * paint.getTextSize(), paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
